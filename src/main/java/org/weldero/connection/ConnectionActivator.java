/*
 * On bundle start, reads the database settings from the ini parameters, builds a ConnectForm and
 * wires OK, Close, Enter and window closing to it. OK either logs in, creating a DAO and Connect
 * for the configured provider, storing the Connect, posting a connect event and saving the login,
 * or, when already connected, disconnects and posts the same kind of event. The connection state
 * is never kept in a field: each check asks a new DAOImpl for its Connect. Closing the form in any
 * of these ways stops this bundle.
 */
package org.weldero.connection;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.util.Locale;

import javax.swing.JDialog;

import org.weldero.db.DAOImpl;
import org.weldero.db.interfaces.ICommon;
import org.weldero.db.interfaces.IDAO;
import org.weldero.db.objects.Connect;
import org.weldero.jdialog.JBDialogActivator;
import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

/**
*
* Bundle start-stop class
* 
*/

public class ConnectionActivator extends JBDialogActivator {
	
	private ConnectForm form = null;
	
	private final String HOST_localhost = "localhost";
	private final String SCHEMA_public = "public";
	private final String LOGIN_sa = "sa";
	private final String SCHEMA_dbo = "dbo";
	private final String RESOURCES_sql_provider = "sql.provider";
	private final String RESOURCES_sql_host = "sql.host";
	private final String RESOURCES_sql_port = "sql.port";
	private final String RESOURCES_sql_login = "sql.login";
	private final String RESOURCES_database = "sql.database";
	private final String RESOURCES_schema = "sql.schema";
	private final String RESOURCES_sid = "sql.sid";
	private final String RESOURCES_provider_err = "provider.null";
	/**
	 * Port used when the ini value is blank, negative or not a number.
	 */
	private final String ZERO = "0";

	/**
	 * Trimmed ini settings, loaded once in start and read by createConnection.
	 */
	private String SQL_provider = null;
	private String SQL_host = null;
	private String SQL_port = null;
	private String SQL_login = null;
	private String SQL_database = null;
	private String SQL_schema = null;
	private String SQL_sid = null;
	
	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		
		// Has to be set before the form is created, because it only affects dialogs constructed
		// afterwards.
		JDialog.setDefaultLookAndFeelDecorated(true);
		IResources resources = new ResourcesImpl();
		loadSQLServerParams(resources);
		// Read before the form is built because the constructor fixes the OK caption and field
		// editability from it.
		boolean connected = isConnected();
		
		this.form = new ConnectForm(context, connected);

		// on window closing hide the form and stop the bundle
		form.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				form.setVisible(false);
				try {
					context.getBundle().stop();
				} catch (Exception e) {
				}
			}
		});

		// add ok button listener
		form.btnOk.addActionListener(okListener);
		// add close button listener
		form.btnClose.addActionListener(closeListener);
		// add key enter listener
		form.tfLogin.addKeyListener(keyEnterListener);
		form.tfPassword.addKeyListener(keyEnterListener);
				
		form.repaint();
		form.setVisible(true);
		
		createLocaleSubscriber();
		
		// The saved login is filled in so the user can type the password right away.
		if (SQL_login != null) {
			form.tfLogin.setText(SQL_login);
			form.tfPassword.grabFocus();
		}
		if (connected) {
			// When connected, the disabled password field is filled with the stored Connect
			// password.
			form.tfPassword.setText(getConnect().getPassword());
		}
	}

	public void changeLocale(Locale locale) {
		form.changeLocale(locale);
	}

	/**
	 * Writes the ini value only when the login differs, ignoring case, from the one loaded at
	 * start; e.g. loaded "Admin" and typed "admin" is not rewritten.
	 */
	private void saveLogin() {
		String login = form.tfLogin.getText().trim();
		if (SQL_login == null || !SQL_login.equalsIgnoreCase(login)) {
			IResources resources = new ResourcesImpl();
			resources.setIniParam(RESOURCES_sql_login, login);
		}
	}
	
	/**
	 * Unlike the window-close handler, this disposes the form and prints any failure to stop the
	 * bundle.
	 */
	private void closeForm() {
		form.setVisible(false);
		form.dispose();
		try {
			context.getBundle().stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	ActionListener closeListener = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			// closing the form
			closeForm();
		}
	};

	ActionListener okListener = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			onOkClick();
		}
	};

	/**
	 * Enter in either field has the same effect as clicking OK.
	 */
	KeyListener keyEnterListener = new KeyListener() {
		public void keyTyped (KeyEvent e) {}
		public void keyReleased (KeyEvent e) {}
		public void keyPressed (KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
				onOkClick();
		}
	};
	
	/**
	 * When not connected, a login attempt needs a non-blank login and a non-empty password,
	 * otherwise the generic auth error is shown. On failure the DAO's exception text is shortened
	 * for the label and logged in full. When connected, OK disconnects and closes the form.
	 */
	private void onOkClick() {
		form.clearError();
		if (!isConnected()) {
			char[] c_pwd = form.tfPassword.getPassword();
			String s_pwd = null;
			if (c_pwd != null && c_pwd.length > 0)
				s_pwd = new String(c_pwd);
			form.showError("");
			if (form.tfLogin.getText().trim().length() != 0 && s_pwd != null) {
				form.CONNECTION_failed = null;
				if (createConnection(form.tfLogin.getText().trim(), s_pwd) != null) {
					sendEventAdmin(getConnect());
					saveLogin();
					closeForm();
				} else {
					Connect connect = getConnect();
					if (connect != null && connect.getDAO() != null) {
						String exception = connect.getDAO().getExceptionText();
						if (exception != null && exception.length() > 0) {
							String error = null;
							// For a 100-character message the scan looks from index 64 down to 48
							// for a space; a space at 60 keeps the first 60 characters plus "
							// ...", and no space there ends with offs at 47, keeping 47
							// characters.
							int offs = 64;
							// shorten long messages, cutting at a space
							if (exception.length() > offs) {
								while (offs >= 48) {
									if (exception.charAt(offs) == ' ')
										break;
									offs --;
								}
								error = exception.substring(0, offs) + " ...";
							} else
								error = exception;
							// Kept so changeLocale can redraw the same message after a language
							// change.
							form.CONNECTION_failed = error;
							form.showError(error);
							logMessage(5, exception);
						}
					}
				}
			} else {
				form.showError();
			}
		} else {
			// Already connected: OK acts as logout.
			closeConnection();
			closeForm();
		}
	}
	
	/**
	 * Returns null after showing the provider error when no provider is configured. The provider
	 * name is matched against the enum names ignoring case; a name that matches none leaves dao
	 * null, so null comes back with no message. An existing Connect is reused with the new login
	 * and password, otherwise a new one is built. The Connect is stored even when the connection
	 * fails, so onOkClick can read the DAO's exception text.
	 */
	private Connection createConnection(String login, String pwd) {
		
		if (SQL_provider == null || SQL_provider.trim().length() == 0) {
			this.form.showError(form.getResource(RESOURCES_provider_err));
			return null;
		}
		DAOImpl dao = null;
		Connect connect = getConnect();
		// SQL_port is "0" after loadSQLServerParams when it was blank, negative or non-numeric.
		int port = Integer.valueOf(SQL_port);
		if (SQL_provider.equalsIgnoreCase(ICommon.Provider.DerbyEmbedded.name())) {
			dao = DAOImpl.createDataModule(ICommon.Provider.DerbyEmbedded, context, false, true);
			if (connect == null)
				connect = new Connect(SQL_host, port, login, pwd, dao, ICommon.Provider.DerbyEmbedded);
			else {
				connect.setLogin(login);
				connect.setPassword(pwd);
			}
		} else if (SQL_provider.equalsIgnoreCase(ICommon.Provider.DerbyClient.name())) {
			dao = DAOImpl.createDataModule(ICommon.Provider.DerbyClient, context, false, true);
			if (connect == null)
				connect = new Connect(SQL_host, port, login, pwd, dao, ICommon.Provider.DerbyClient);
			else {
				connect.setLogin(login);
				connect.setPassword(pwd);
			}
		} else if (SQL_provider.equalsIgnoreCase(ICommon.Provider.MySQL.name())) {
			dao = DAOImpl.createDataModule(ICommon.Provider.MySQL, context, false, true);
			if (connect == null)
				connect = new Connect(SQL_host, port, login, pwd, dao, ICommon.Provider.MySQL);
			else {
				connect.setLogin(login);
				connect.setPassword(pwd);
			}
		} else if (SQL_provider.equalsIgnoreCase(ICommon.Provider.Postgres.name())) {
			dao = DAOImpl.createDataModule(ICommon.Provider.Postgres, context, false, true);
			if (connect == null)
				connect = new Connect(SQL_host, port, login, pwd, dao, ICommon.Provider.Postgres);
			else {
				connect.setLogin(login);
				connect.setPassword(pwd);
			}
			connect.setSchema(SQL_schema);
		} else if (SQL_provider.equalsIgnoreCase(ICommon.Provider.Oracle.name())) {
			dao = DAOImpl.createDataModule(ICommon.Provider.Oracle, context, false, true);
			if (connect == null)
				connect = new Connect(SQL_host, port, login, pwd, dao, ICommon.Provider.Oracle);
			else {
				connect.setLogin(login);
				connect.setPassword(pwd);
			}
			// Only Oracle gets the SID; Postgres also sets the schema above, and every provider
			// gets it again below.
			connect.setSid(SQL_sid);
		} else if (SQL_provider.equalsIgnoreCase(ICommon.Provider.MSSQL.name())) {
			dao = DAOImpl.createDataModule(ICommon.Provider.MSSQL, context, false, true);
			if (connect == null)
				connect = new Connect(SQL_host, port, login, pwd, dao, ICommon.Provider.MSSQL);
			else {
				connect.setLogin(login);
				connect.setPassword(pwd);
			}
		}
		Connection connection = null;
		if (dao != null) {
			connect.setSchema(SQL_schema);
			connect.setDatabase(SQL_database);
			connection = dao.createConnection(connect);
			connect.setDAO(dao);
			saveConnect(connect);
		}
		return connection;
	}
	
	/**
	 * Hands the Connect to a new DAOImpl; getConnect reads it back through another new instance.
	 */
	private void saveConnect(Connect connect) {
		IDAO dao = new DAOImpl();
		dao.setConnect(connect);
	}
	
	private Connect getConnect() {
		return (new DAOImpl()).getConnect();
	}
	
	/**
	 * Called only when isConnected is true, so a Connect exists; the event is posted after
	 * disconnect so it carries the state after disconnecting.
	 */
	private void closeConnection() {
		Connect connect = getConnect();
		IDAO dao = connect.getDAO();
		dao.disconnect();
		sendEventAdmin(connect);
	}
	
	private boolean isConnected() {
		Connect connect = getConnect();
		return connect != null && connect.isConnected();
	}
	
	/**
	 * Values are trimmed. A blank host becomes localhost and a blank, negative or non-numeric port
	 * becomes "0".
	 * A blank schema defaults to "public" for Postgres. For MSSQL it becomes "dbo" when the login
	 * is "sa", or the login otherwise.
	 */
	private void loadSQLServerParams(IResources resources) {
		if (resources != null) {
			SQL_provider = resources.getIniParam(RESOURCES_sql_provider);
			SQL_host = resources.getIniParam(RESOURCES_sql_host);
			SQL_port = resources.getIniParam(RESOURCES_sql_port);
			SQL_login = resources.getIniParam(RESOURCES_sql_login);
			SQL_database = resources.getIniParam(RESOURCES_database);
			SQL_schema = resources.getIniParam(RESOURCES_schema);
			SQL_sid = resources.getIniParam(RESOURCES_sid);
			if (SQL_provider != null)
				SQL_provider = SQL_provider.trim();
			if (SQL_host != null)
				SQL_host = SQL_host.trim();
			if (SQL_port != null)
				SQL_port = SQL_port.trim();
			if (SQL_login != null)
				SQL_login = SQL_login.trim();
			if (SQL_database != null)
				SQL_database = SQL_database.trim();
			if (SQL_schema != null)
				SQL_schema = SQL_schema.trim();
			if (SQL_sid != null)
				SQL_sid = SQL_sid.trim();
			if (SQL_host == null || SQL_host.trim().length() == 0)
				SQL_host = HOST_localhost;
			// For MSSQL a blank schema becomes the trimmed login, e.g. "john" gives schema "john",
			// while a missing login leaves the schema null; other providers keep a blank schema.
			if ((SQL_schema == null || SQL_schema.trim().length() == 0) && SQL_provider != null) {
				if (SQL_provider.equalsIgnoreCase(ICommon.Provider.Postgres.name()))
					SQL_schema = SCHEMA_public;
				else if (SQL_provider.equalsIgnoreCase(ICommon.Provider.MSSQL.name())) {
					if (LOGIN_sa.equalsIgnoreCase(SQL_login))
						SQL_schema = SCHEMA_dbo;
					else
						SQL_schema = SQL_login;
				}
			}
			// Values outside the int range, e.g. "99999999999", make Integer.valueOf throw and
			// also end up as "0".
			try {
				if (SQL_port != null && SQL_port.trim().length() > 0) {
					if (Integer.valueOf(SQL_port) < 0)
						SQL_port = ZERO;
				} else
					SQL_port = ZERO;
			} catch (Exception e) {
				SQL_port = ZERO;
			}
		}
	}

	/**
	 * EventAdmin is looked up on every call; when no service is available no event is posted and
	 * the reference is not released.
	 */
	private void sendEventAdmin(Connect connect) {
		ServiceReference<?> ref = context.getServiceReference(EventAdmin.class.getName());
		ConnectEventPublisher publisher = getPublisher(ref);
		if (publisher != null) {
			publisher.sendConnectEvent(connect);
			context.ungetService(ref);
		}
	}

	/**
	 * Returns null when there is no reference or getService yields no EventAdmin.
	 */
	private ConnectEventPublisher getPublisher(ServiceReference<?> ref) {
		ConnectEventPublisher publisher = null;
		if (ref != null) {
			EventAdmin eventAdmin = (EventAdmin) context.getService(ref);
			if (eventAdmin != null)
				publisher = new ConnectEventPublisher(eventAdmin, super.logService);
		}
		return publisher;
	}
	
	/**
	 * Does nothing when start has not built the form yet.
	 */
	public void saveComponentParams() {
		if (form != null) {
			form.saveComponentParams();
		}
	}

}
