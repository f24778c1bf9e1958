package org.weldero.db.interfaces;

/**
*
* Common database definitions
* 
*/

public interface ICommon {
	/** Database servers that a connection can be made to */
	enum Provider { DerbyEmbedded, DerbyClient, MySQL, Postgres, Oracle, MSSQL }
}
