package org.weldero.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.weldero.db.interfaces.ICommon;
import org.weldero.db.interfaces.IDAO;
import org.weldero.db.objects.Connect;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
*
* Opens and closes the database connection
* 
*/

public class DAOImpl implements IDAO {
	/** The one Connect that every DAOImpl shares */
	private static Connect connect = null;

	/** Driver classes and usual ports, in the order of ICommon.Provider */
	private static final String[] DRIVERS = { "org.apache.derby.jdbc.EmbeddedDriver",
			"org.apache.derby.jdbc.ClientDriver", "com.mysql.cj.jdbc.Driver", "org.postgresql.Driver",
			"oracle.jdbc.OracleDriver", "com.microsoft.sqlserver.jdbc.SQLServerDriver" };
	/**
	 * Embedded Derby takes 0, as its URL has no server part.
	 */
	private static final int[] PORTS = { 0, 1527, 3306, 5432, 1521, 1433 };

	private final String PROPERTY_user = "user";
	private final String PROPERTY_password = "password";
	private final String EXCEPTION_driver = "No JDBC driver ";

	private ICommon.Provider provider = null;
	private BundleContext context = null;
	private boolean readOnly = false;
	private boolean autoCommit = true;
	private String exceptionText = null;

	/**
	 * Makes the DAO for a provider. The provider's driver is looked up among the bundles of the
	 * context.
	 */
	public static DAOImpl createDataModule(ICommon.Provider provider, BundleContext context, boolean readOnly,
			boolean autoCommit) {
		DAOImpl dao = new DAOImpl();
		dao.provider = provider;
		dao.context = context;
		dao.readOnly = readOnly;
		dao.autoCommit = autoCommit;
		return dao;
	}

	public Connect getConnect() {
		return connect;
	}

	public void setConnect(Connect connect) {
		// Sets the static field, so every DAOImpl sees this Connect.
		DAOImpl.connect = connect;
	}

	/**
	 * Each failure's message is given once, so a later failure that no driver saw does not show it
	 * again.
	 */
	public String getExceptionText() {
		String text = exceptionText;
		exceptionText = null;
		return text;
	}

	/**
	 * Opens the connection and keeps it in the Connect. On failure returns null and keeps the
	 * driver's message.
	 */
	public Connection createConnection(Connect connect) {
		// Cleared first so an earlier call's message is not read as this one's.
		exceptionText = null;
		try {
			Properties info = new Properties();
			info.setProperty(PROPERTY_user, connect.getLogin());
			info.setProperty(PROPERTY_password, connect.getPassword());
			Connection connection = getDriver().connect(getURL(connect), info);
			connection.setReadOnly(readOnly);
			connection.setAutoCommit(autoCommit);
			// A null or empty schema keeps the driver's default.
			if (connect.getSchema() != null && connect.getSchema().length() > 0)
				connection.setSchema(connect.getSchema());
			// Reached only when every setting succeeded.
			connect.setConnection(connection);
			return connection;
		} catch (Exception e) {
			exceptionText = e.getMessage();
			return null;
		}
	}

	public void disconnect() {
		try {
			connect.getConnection().close();
		} catch (SQLException e) {
			exceptionText = e.getMessage();
		}
		// Cleared even when close failed, so isConnected turns false.
		connect.setConnection(null);
	}

	/**
	 * The driver comes from the first bundle that holds its class.
	 */
	private Driver getDriver() throws Exception {
		// DRIVERS and PORTS follow Provider's order; a new provider needs entries at its ordinal
		// in both.
		String driver = DRIVERS[provider.ordinal()];
		for (Bundle bundle : context.getBundles()) {
			try {
				// Only a missing class tries the next bundle; any other failure ends the search.
				return (Driver) bundle.loadClass(driver).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
			}
		}
		throw new SQLException(EXCEPTION_driver + driver);
	}

	private String getURL(Connect connect) {
		// Zero or a negative port takes the usual one: Postgres with 0 gives host:5432.
		int port = connect.getPort() > 0 ? connect.getPort() : PORTS[provider.ordinal()];
		String server = connect.getHost() + ":" + port;
		String database = connect.getDatabase() == null ? "" : connect.getDatabase();
		switch (provider) {
		case DerbyEmbedded:
			return "jdbc:derby:" + database;
		case DerbyClient:
			return "jdbc:derby://" + server + "/" + database;
		case MySQL:
			return "jdbc:mysql://" + server + "/" + database;
		case Postgres:
			return "jdbc:postgresql://" + server + "/" + database;
		case Oracle:
			// Oracle uses the SID, not getDatabase.
			return "jdbc:oracle:thin:@" + server + ":" + connect.getSid();
		default:
			return "jdbc:sqlserver://" + server + ";databaseName=" + database;
		}
	}
}
