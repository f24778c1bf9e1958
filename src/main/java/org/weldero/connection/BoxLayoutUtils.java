/*
 * Helpers for Swing BoxLayout that build a panel laying out its children left to right, and set
 * one X or Y alignment on every component of an array.
 */
package org.weldero.connection;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
*
* Panels laid out with BoxLayout
* 
*/

public class BoxLayoutUtils {

	public static JPanel createHorizontalPanel() {
		JPanel pnl = new JPanel();
		// BoxLayout needs the very container it lays out, so the panel is made before the layout.
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
		return pnl;
	}

	public static void setGroupAlignmentX(JComponent[] components, float alignment) {
		for (JComponent component : components)
			component.setAlignmentX(alignment);
	}

	public static void setGroupAlignmentY(JComponent[] components, float alignment) {
		for (JComponent component : components)
			component.setAlignmentY(alignment);
	}
}
