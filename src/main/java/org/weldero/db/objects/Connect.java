/*
 * Holds what one database login needs, together with the JDBC connection that DAOImpl opens from
 * it. DAOImpl.createConnection reads host, port, login, password, database, schema and sid, then
 * stores the opened connection here. disconnect closes that connection and sets it to null, so
 * isConnected follows whether a connection is open.
 */
package org.weldero.db.objects;

import java.sql.Connection;

import org.weldero.db.interfaces.ICommon;
import org.weldero.db.interfaces.IDAO;

/**
*
* Connection parameters and the open connection
* 
*/

public class Connect {
	private String host = null;
	private int port = 0;
	private String login = null;
	private String password = null;
	private String database = null;
	/**
	 * Set on the connection only when it is non-null and non-empty.
	 */
	private String schema = null;
	/**
	 * Only the Oracle URL uses it, in place of the database name.
	 */
	private String sid = null;
	private IDAO dao = null;
	private ICommon.Provider provider = null;
	private Connection connection = null;

	/**
	 * A port of 0 stands for the provider's usual one.
	 */
	public Connect(String host, int port, String login, String password, IDAO dao, ICommon.Provider provider) {
		this.host = host;
		this.port = port;
		this.login = login;
		this.password = password;
		this.dao = dao;
		this.provider = provider;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public IDAO getDAO() {
		return dao;
	}

	public void setDAO(IDAO dao) {
		this.dao = dao;
	}

	public ICommon.Provider getProvider() {
		return provider;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * True while a connection is open.
	 */
	public boolean isConnected() {
		return connection != null;
	}
}
