/*
 * Builds the login dialog: a login field, a password field and an error label on the desk panel
 * inherited from JBDialog, with OK and Close buttons below them. The constructor calls
 * readComponentParams, builds the fields and buttons, then calls changeLocale, which must come
 * last because it writes every caption into components that already exist. The isConnected flag
 * fixed at construction picks the login or logout caption for OK and locks the fields when already
 * connected. Errors appear in the label as red italic HTML, one point smaller than the
 * look-and-feel label font.
 */
package org.weldero.connection;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.weldero.jdialog.JBDialog;
import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.framework.BundleContext;

/**
*
* Form for authorization window
* 
*/

public class ConnectForm extends JBDialog implements IWidgetsConstants {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These defaults are replaced by form_dim when readComponentParams sets it; the error label
	 * width and the centering both use them.
	 */
	private int DEFAULT_WIDTH = 400;
	private int DEFAULT_HEIGHT = 200;

	public JTextField tfLogin = null;
	public JPasswordField tfPassword = null;
	
	private JLabel lblName = null;
	private JLabel lblPassword = null;
	private JLabel lblError = null;
	/**
	 * createGUI overwrites this with the label font size minus one, so a 12-point label font gives
	 * 11-point error text.
	 */
	private int fontErrorSize = 32;

	public JButton btnOk = null;
	public JButton btnClose = null;
	
	private ResourceBundle resources = null;
	
	private boolean isConnected = false;
	
	/**
	 * Last connection error text, set by the activator; changeLocale redraws it in the new
	 * language only while the label is not empty.
	 */
	public String CONNECTION_failed = null;
	
	private final String RESOURCES_btn_close = "btn.close";
	private final String RESOURCES_btn_login = "btn.login";
	private final String RESOURCES_btn_logout = "btn.logout";
	private final String RESOURCES_lbl_login = "lbl.login";
	private final String RESOURCES_lbl_pwd = "lbl.pwd";
	private final String RESOURCES_error = "error.auth";
	private final String RESOURCES = "properties/connection";

	private final String UIManager_label_font = "Label.font";
	/**
	 * The format arguments are the point size and then the message; the HTML prefix is what lets a
	 * JLabel apply the styling.
	 */
	private final String TEMPLATE_error = "<html><span style=\"font-weight:normal;font-size:%dpt;font-style:italic;color:red\">%s";
	
	public ConnectForm(BundleContext context, boolean isConnected) {
		super(context);
		this.isConnected = isConnected;
		getRootPane().setWindowDecorationStyle(JRootPane.INFORMATION_DIALOG);
		IResources rsc = new ResourcesImpl();
		if (rsc != null) {
			setIconImage(rsc.getAppIcon());
		}
		
		// Must run before createGUI, because lblError takes DEFAULT_WIDTH as its preferred width.
		readComponentParams();
		if (form_dim != null) {
			setSize(form_dim);
			DEFAULT_WIDTH = form_dim.width;
			DEFAULT_HEIGHT = form_dim.height;
		}
		
		this.createGUI();		
		
		Container container = this.getContentPane();
		container.add(pnlDesk, BorderLayout.CENTER);
		container.add(createButtons(), BorderLayout.SOUTH);
		// The labels and buttons were created showing raw resource keys or empty text, so this
		// call fills in every visible caption.
		changeLocale(locale);	
		
		setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		formCentering(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		
		// When connected, the login stays visible but cannot be edited and the password field is
		// disabled, since OK then logs out.
		tfLogin.setEditable(!isConnected);
		tfPassword.setEnabled(!isConnected);
		setAlwaysOnTop(true);
    }	
	
	private void createGUI() {
		super.createDesk();
		
		JPanel pnlName = BoxLayoutUtils.createHorizontalPanel();
		lblName = new JLabel(RESOURCES_lbl_login);
		lblName.setPreferredSize(new Dimension(100, 32));
		pnlName.add(lblName);
		tfLogin = new JTextField(15);
		pnlName.add(tfLogin);
		
		JPanel pnlPwd = BoxLayoutUtils.createHorizontalPanel();
		lblPassword = new JLabel(RESOURCES_lbl_pwd);
		lblPassword.setPreferredSize(new Dimension(100, 32));
		pnlPwd.add(lblPassword);
		tfPassword = new JPasswordField(15);
		pnlPwd.add(tfPassword);
		
		BoxLayoutUtils.setGroupAlignmentX(new JComponent[] { pnlName, pnlPwd, pnlDesk }, 0.0F);
		BoxLayoutUtils.setGroupAlignmentY(new JComponent[] { tfLogin, tfPassword, lblName, lblPassword }, 0.5F);

		GUITools.makeSameSize(new JComponent[] { lblName, lblPassword });
		GUITools.fixTextFieldSize(tfLogin);
		GUITools.fixTextFieldSize(tfPassword);
		
		lblError = new JLabel("");
		lblError.setPreferredSize(new Dimension(DEFAULT_WIDTH, 36));
		lblError.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		Font font_label = UIManager.getFont(UIManager_label_font);
		// Sets the size passed to TEMPLATE_error as well as the label font, so both stay one point
		// below the label font.
		fontErrorSize = font_label.getSize() - 1;
		Font font = new Font(font_label.getFontName(), Font.PLAIN, fontErrorSize);
		lblError.setFont(font);
		
		pnlDesk.add(pnlName);
		pnlDesk.add(pnlPwd);
		pnlDesk.add(lblError);

	}
	
	private JPanel createButtons() {
		// Both starting values are replaced because rsc is never null here; the size is
		// BUTTON_width and BUTTON_height scaled by the font ratios, e.g. a width of 80 with ratio
		// 1.25 gives 100, and OK is 15 pixels wider than Close.
		int btn_width = BUTTON_width + 10;
		int btn_height = BUTTON_height;
		float flt_width = 1F;
		float flt_height = 1F;
		
		IResources rsc = new ResourcesImpl();
		if (rsc != null) {
			flt_width = rsc.getFont_ratio_width();
			flt_height = rsc.getFont_ratio_height();
			btn_width = Math.round(BUTTON_width * flt_width);
			btn_height = Math.round(BUTTON_height * flt_height);
		}
		
		String caption = "";
		btnOk = new JButton(caption);
		btnClose = new JButton(caption);
		btnOk.setPreferredSize(new Dimension(btn_width + 15, btn_height));
		btnClose.setPreferredSize(new Dimension(btn_width, btn_height));
		
		JPanel flow = super.createButtonsPanel();
		// The buttons go into the inherited pnlButtons, and the panel returned by
		// createButtonsPanel is placed at the top of a BorderLayout wrapper.
		pnlButtons.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 2));
		pnlButtons.add(btnOk);
		pnlButtons.add(btnClose);
		
		JPanel pnl = new JPanel(new BorderLayout());

		pnl.add(flow, BorderLayout.NORTH);
		return pnl;
	}

	public void changeLocale(Locale locale) {
		resources = ResourceBundle.getBundle(RESOURCES, locale);
		
		// When connected, the OK key switches to btn.logout, so the same button reads as logout.
		String ok = RESOURCES_btn_login;
		if (isConnected)
			ok = RESOURCES_btn_logout;	
		
		String close = RESOURCES_btn_close;
		String caption = "title";

		String login = RESOURCES_lbl_login;
		String password =RESOURCES_lbl_pwd;
		String message = "";

		if (resources != null) {
			caption = resources.getString("title");
			ok = "<html><span style=\"font-weight:normal\">" + resources.getString(ok);
			close = "<html><span style=\"font-weight:normal\">" + resources.getString(close);
			login = "<html><span style=\"font-weight:normal\">" + resources.getString(login);
			password = "<html><span style=\"font-weight:normal\">" + resources.getString(password);
			// The error is rebuilt only when the label already shows text and CONNECTION_failed is
			// set; otherwise message stays empty and the label is cleared, so a generic error from
			// showError() disappears on a locale change.
			if (lblError.getText().length() > 0 && CONNECTION_failed != null)
			message = String.format(TEMPLATE_error, fontErrorSize, CONNECTION_failed);
		}

		this.setTitle(caption);
		btnOk.setText(ok);
		btnClose.setText(close);
		lblName.setText(login);
		lblPassword.setText(password);
		lblError.setText(message);
		
	}
	
	public void clearError() {
		this.lblError.setText("");
	}
	
	/**
	 * Returns null when changeLocale has not yet loaded a bundle or the key is absent.
	 */
	public String getResource(String key) {
		if (resources != null && resources.containsKey(key)) {
    		return resources.getString(key);
    	}
		return null;
	}

	/**
	 * A null message leaves the label as it is; an empty message still writes the non-empty HTML
	 * prefix, so changeLocale then treats the label as showing an error.
	 */
	public void showError(String message) {
		if (message != null) {
			this.lblError.setText(String.format(TEMPLATE_error, fontErrorSize, message));
			this.lblError.repaint();
		}
	}
	
	/**
	 * Uses the error.auth text, or the key itself when the bundle lacks it; with no bundle loaded
	 * the message is null and nothing changes.
	 */
	public void showError() {
		String message = null;
		if (resources != null) {
			if (resources.containsKey(RESOURCES_error))
	    		message = resources.getString(RESOURCES_error);
			else
				message = RESOURCES_error;
    	}
		showError(message);       
	}

}
