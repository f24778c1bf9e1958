/*
 * Integration tests that start an OSGi framework found through ServiceLoader and install every
 * bundle from ../felix/bundle except the gogo ones. They then drive the connection bundle's dialog
 * by reflection on its private fields. A handler on weldero/DBConnect collects posted events and a
 * log listener collects log messages; both static lists are cleared before each test. Every test
 * writes the settings file, starts the bundle through open, and then checks the dialog, the
 * events, the log, the file and the bundle state. Swing changes go through invokeAndWait, so they
 * run on the event thread before the checks.
 */
package org.weldero.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogReaderService;

/**
 * The jobs of the dialog, run through the bundle as Felix starts it. The working directory is
 * target/it, where conf/weldero.ini is the settings file.
 */
class ConnectionIT {
	/**
	 * Same relative path that ResourcesImpl uses, so the test and the bundle share one file.
	 */
	private static final File INI = new File("conf/weldero.ini");
	private static final String DATABASE = "db;create=true";
	/**
	 * Never created, and without create=true the embedded Derby driver refuses it, which gives the
	 * failing logins.
	 */
	private static final String MISSING = "a_database_that_nobody_has_ever_created_here";
	private static final ResourceBundle TEXT = ResourceBundle.getBundle("properties/connection");

	private static BundleContext context;
	private static Bundle bundle;
	/**
	 * Copy-on-write lists, because framework threads add entries while the test thread reads them.
	 */
	private static final List<Event> events = new CopyOnWriteArrayList<>();
	private static final List<String> log = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startFramework() throws Exception {
		// Storage is wiped on first init, so no bundles survive from an earlier run. The event and
		// log packages are exported by the system bundle, so the bundles and this test use the
		// same EventHandler and LogReaderService types.
		Map<String, String> config = Map.of(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4,org.osgi.service.log;version=1.5");
		// Takes the first FrameworkFactory on the classpath; with none, next throws
		// NoSuchElementException.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		// Each jar is installed and started at once, in the order listFiles gives, which is not
		// sorted.
		for (File jar : new File("../felix/bundle").listFiles())
			if (!jar.getName().contains("gogo"))
				context.installBundle(jar.toURI().toString()).start();
		Hashtable<String, Object> topic = new Hashtable<>();
		topic.put(EventConstants.EVENT_TOPIC, "weldero/DBConnect");
		// events::add serves as the EventHandler, since handleEvent is its only method.
		context.registerService(EventHandler.class, events::add, topic);
		context.getService(context.getServiceReference(LogReaderService.class))
				.addLogListener(entry -> log.add(entry.getMessage()));
		// Creates conf so the first write of the settings file can open it.
		INI.getParentFile().mkdirs();
	}

	/** Each test gets a new install of the bundle, so no Connect is left from another test. */
	@BeforeEach
	void reinstall() throws Exception {
		// The first test has nothing to uninstall.
		if (bundle != null)
			bundle.uninstall();
		// Old dialogs are disposed on the event thread, so open finds only the dialog of the new
		// install.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		// Installed but not started; open starts it.
		bundle = context.installBundle(new File("../org.weldero.connection.jar").toURI().toString());
		// Cleared only after the old install is gone.
		events.clear();
		log.clear();
	}

	@Test
	void openShowsCaptionsIconAndStoredLogin() throws Exception {
		settings("DerbyEmbedded", DATABASE);
		JDialog form = open();
		assertEquals(TEXT.getString("title"), form.getTitle());
		// Only the end of the button text is compared with the caption.
		assertTrue(text(form, "btnOk").endsWith(TEXT.getString("btn.login")));
		assertFalse(form.getIconImages().isEmpty());
		assertEquals("tester", text(form, "tfLogin"));
		Object password = field(form, "tfPassword");
		// Focus arrives asynchronously, so the test polls until the password field owns it.
		await(() -> form.getMostRecentFocusOwner() == password);
	}

	@Test
	void enterLogsInPostsEventAndSavesLogin() throws Exception {
		settings("DerbyEmbedded", DATABASE);
		JDialog form = open();
		type(form, "tfLogin", "changed");
		type(form, "tfPassword", "pw");
		JPasswordField password = field(form, "tfPassword");
		// The Enter key press is dispatched to the password field itself, as a user's key would
		// be.
		SwingUtilities.invokeAndWait(() -> password.dispatchEvent(
				new KeyEvent(password, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
		assertPosted(form, 1, true);
		// A successful login writes the changed login back to the settings file.
		assertEquals("changed", ini("sql.login"));
	}

	@Test
	void emptyPasswordShowsAuthError() throws Exception {
		settings("DerbyEmbedded", DATABASE);
		JDialog form = open();
		// No password is typed, so the click sends an empty one.
		click(form, "btnOk");
		assertTrue(text(form, "lblError").contains(TEXT.getString("error.auth")));
		// The bundle stays ACTIVE here, while after a successful login assertPosted expects
		// RESOLVED.
		assertEquals(Bundle.ACTIVE, bundle.getState());
	}

	@Test
	void noProviderShowsProviderErrorAfterAnotherFailure() throws Exception {
		// A refused login comes first, then a settings file without sql.provider; the provider
		// error must still show after the earlier failure.
		click(login("DerbyEmbedded", MISSING), "btnClose");
		JDialog form = login(null, DATABASE);
		assertTrue(text(form, "lblError").contains(TEXT.getString("provider.null")));
	}

	@Test
	void unknownProviderWithNothingStoredKeepsDialogOpen() throws Exception {
		// The name matches no ICommon.Provider constant.
		JDialog form = login("NoSuchProvider", DATABASE);
		assertTrue(form.isVisible());
		assertEquals(Bundle.ACTIVE, bundle.getState());
	}

	@Test
	void refusedLoginShowsCutDriverMessageAndLogsIt() throws Exception {
		JDialog form = login("DerbyEmbedded", MISSING);
		// Greedy match up to the last '>', leaving the text after any HTML tags.
		String shown = text(form, "lblError").replaceAll(".*>", "");
		// The shown text is cut and ends in " ...", while the log line holds more than 64
		// characters and starts with that text. Example: a 64-character cut plus " ..." is 68
		// characters.
		assertTrue(shown.endsWith(" ...") && shown.length() <= 68, shown);
		await(() -> log.stream().anyMatch(line -> line.length() > 64 && line.startsWith(shown.replace(" ...", ""))));
	}

	@Test
	void reopenedWhileConnectedLogsOut() throws Exception {
		login("DerbyEmbedded", DATABASE);
		// Waits for the connect event before starting the bundle again.
		await(() -> events.size() == 1);
		// Starting the bundle again shows the dialog for the still open connection, with locked
		// fields and the earlier password.
		JDialog logout = open();
		assertFalse(ConnectionIT.<JTextField>field(logout, "tfLogin").isEditable());
		assertFalse(ConnectionIT.<JPasswordField>field(logout, "tfPassword").isEnabled());
		assertEquals("pw", text(logout, "tfPassword"));
		assertTrue(text(logout, "btnOk").endsWith(TEXT.getString("btn.logout")));
		click(logout, "btnOk");
		// The second event carries a Connect that is no longer connected.
		assertPosted(logout, 2, false);
	}

	@Test
	void closeStopsBundleAndKeepsSize() throws Exception {
		settings("DerbyEmbedded", DATABASE);
		JDialog form = open();
		SwingUtilities.invokeAndWait(() -> form.setSize(520, 240));
		click(form, "btnClose");
		assertFalse(form.isVisible());
		assertEquals(Bundle.RESOLVED, bundle.getState());
		// The width is stored under the bundle's symbolic name followed by .width.
		assertEquals("520", ini("org.weldero.connection.width"));
		JDialog reopened = open();
		// The new start reads the saved size back.
		assertEquals(new Dimension(520, 240), reopened.getSize());
		// Closing through the window's close event must stop the bundle too, as the Close button
		// does.
		SwingUtilities.invokeAndWait(() -> reopened.dispatchEvent(new WindowEvent(reopened, WindowEvent.WINDOW_CLOSING)));
		assertFalse(reopened.isVisible());
		assertEquals(Bundle.RESOLVED, bundle.getState());
	}

	@Test
	void localeEventRendersCaptionsAndFailureAgain() throws Exception {
		JDialog form = login("DerbyEmbedded", MISSING);
		// Key and topic match JBDialogActivator.PROPERTY_locale and TOPIC_locale.
		Map<String, Object> properties = Map.of("locale", Locale.GERMAN);
		// sendEvent returns only after the handlers have run.
		context.getService(context.getServiceReference(EventAdmin.class)).sendEvent(new Event("weldero/Locale", properties));
		ResourceBundle german = ResourceBundle.getBundle("properties/connection", Locale.GERMAN);
		assertEquals(german.getString("title"), form.getTitle());
		assertTrue(text(form, "btnClose").endsWith(german.getString("btn.close")));
		// The failure is shown again after the change, still naming the missing database.
		assertTrue(text(form, "lblError").contains(MISSING));
	}

	/** Derby's client driver shares its package with the embedded one, in another bundle */
	@Test
	void derbyClientLogsInToNetworkServer() throws Exception {
		// Runs a Derby network server in another JVM, with built-in authentication that knows the
		// user tester with password pw. These are the credentials that login uses.
		Process server = new ProcessBuilder("java", "-Dderby.connection.requireAuthentication=true",
				"-Dderby.authentication.provider=BUILTIN", "-Dderby.user.tester=pw", "-cp", "../derby/*",
				"org.apache.derby.drda.NetworkServerControl", "start", "-noSecurityManager").start();
		try {
			// Polls until the server accepts on 1527, the port DAOImpl takes for DerbyClient when
			// the port is 0.
			await(() -> {
				try (Socket socket = new Socket("localhost", 1527)) {
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			login("DerbyClient", "net;create=true");
			await(() -> events.size() == 1);
			assertTrue(connected(events.get(0)));
		} finally {
			// The server process is destroyed even when an assertion fails, so the port is free
			// for later runs.
			server.destroy();
		}
	}

	/** Opens the dialog and logs in as "tester" with the password "pw" */
	private static JDialog login(String provider, String database) throws Exception {
		settings(provider, database);
		JDialog form = open();
		type(form, "tfPassword", "pw");
		click(form, "btnOk");
		return form;
	}

	/** Writes the settings file with the login "tester" */
	private static void settings(String provider, String database) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("sql.login", "tester");
		properties.setProperty("sql.database", database);
		// A null provider leaves the key out of the file.
		if (provider != null)
			properties.setProperty("sql.provider", provider);
		// The file is overwritten whole, dropping keys such as a size saved by an earlier test.
		try (OutputStream out = new FileOutputStream(INI)) {
			properties.store(out, null);
		}
	}

	private static String ini(String key) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(INI)) {
			properties.load(in);
		}
		return properties.getProperty(key);
	}

	/** Starts the bundle and returns the dialog that it shows */
	private static JDialog open() throws Exception {
		bundle.start();
		// Compared by class name rather than instanceof, because the dialog's class comes from the
		// bundle's class loader. Only showing windows count.
		for (Window window : Window.getWindows())
			if (window.isShowing() && window.getClass().getName().equals(ConnectForm.class.getName()))
				return (JDialog) window;
		throw new AssertionError("no dialog is shown");
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart (about 10 seconds), then asserts once more, so a
		// timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/** The count-th event and its log line give the state; the dialog closed with its bundle */
	private static void assertPosted(JDialog form, int count, boolean connected) throws Exception {
		await(() -> events.size() == count);
		assertEquals(connected, connected(events.get(count - 1)));
		// The log line must match exactly, including the state word.
		await(() -> log.contains("send 'weldero/DBConnect' : " + (connected ? "CONNECT" : "DISCONNECT")));
		assertFalse(form.isVisible());
		assertEquals(Bundle.RESOLVED, bundle.getState());
	}

	private static boolean connected(Event event) throws Exception {
		Object connect = event.getProperty("connect");
		// Called by reflection, as with the dialog, so the Connect class of the bundle need not be
		// the one the test sees.
		return (Boolean) connect.getClass().getMethod("isConnected").invoke(connect);
	}

	/** A component of the form, by its field name */
	@SuppressWarnings("unchecked")
	private static <T> T field(JDialog form, String name) throws Exception {
		// getDeclaredField looks only in the dialog's own class, not its superclasses.
		Field field = form.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(form);
	}

	private static String text(JDialog form, String name) throws Exception {
		Object component = field(form, name);
		// getText is found by reflection, so labels, buttons and text fields all work.
		return (String) component.getClass().getMethod("getText").invoke(component);
	}

	private static void type(JDialog form, String name, String text) throws Exception {
		JTextField field = field(form, name);
		// Set on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	private static void click(JDialog form, String name) throws Exception {
		JButton button = field(form, name);
		// doClick runs the button's listeners on the event thread before invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}
}
