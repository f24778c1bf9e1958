/*
 * Base dialog for a bundle's window. Subclasses build pnlDesk with createDesk and a right-aligned
 * strip of buttons with createButtonsPanel, then place the form with formCentering.
 * readComponentParams loads a size from the settings file into form_dim, keyed by the bundle's
 * symbolic name. saveComponentParams writes the current size back under the same keys, so a size
 * saved on close is found the next time the dialog is read.
 */
package org.weldero.jdialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.osgi.framework.BundleContext;

/**
*
* Dialog of a bundle: a desk, a buttons panel and the saved size
* 
*/

public class JBDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final String RESOURCES_width = ".width";
	private final String RESOURCES_height = ".height";

	protected JPanel pnlDesk = null;
	protected JPanel pnlButtons = null;
	protected Locale locale = Locale.getDefault();
	/** The saved size, or null when there is none */
	protected Dimension form_dim = null;

	/** The size is saved under the bundle's symbolic name */
	private String name = null;

	public JBDialog(BundleContext context) {
		// The cast picks the Frame constructor; a bare null would be ambiguous among JDialog's
		// owner overloads.
		super((Frame) null);
		name = context.getBundle().getSymbolicName();
	}

	protected void createDesk() {
		pnlDesk = new JPanel();
		pnlDesk.setLayout(new BoxLayout(pnlDesk, BoxLayout.Y_AXIS));
		pnlDesk.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	}

	/**
	 * Makes pnlButtons and returns the panel that holds it on the right.
	 */
	protected JPanel createButtonsPanel() {
		pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(pnlButtons, BorderLayout.EAST);
		return pnl;
	}

	protected void formCentering(int width, int height) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: a 400 by 300 form on a 1920 by 1080 screen gets its top-left corner at (760,
		// 390).
		setBounds((screen.width - width) / 2, (screen.height - height) / 2, width, height);
	}

	protected void readComponentParams() {
		IResources resources = new ResourcesImpl();
		String width = resources.getIniParam(name + RESOURCES_width);
		String height = resources.getIniParam(name + RESOURCES_height);
		// Both keys must be present, or form_dim stays null. A value that is not a whole number
		// makes parseInt throw NumberFormatException.
		if (width != null && height != null)
			form_dim = new Dimension(Integer.parseInt(width.trim()), Integer.parseInt(height.trim()));
	}

	public void saveComponentParams() {
		// form_dim is updated as well, so it matches what is written.
		form_dim = getSize();
		IResources resources = new ResourcesImpl();
		resources.setIniParam(name + RESOURCES_width, String.valueOf(form_dim.width));
		resources.setIniParam(name + RESOURCES_height, String.valueOf(form_dim.height));
	}
}
