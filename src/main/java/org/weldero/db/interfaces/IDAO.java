package org.weldero.db.interfaces;

import org.weldero.db.objects.Connect;

/**
*
* Data access to the connected database
* 
*/

public interface IDAO {
	/** Stores the Connect that every DAO shares */
	void setConnect(Connect connect);

	/** The driver's message of the last failure, or null once it was read */
	String getExceptionText();

	/** Closes the connection of the stored Connect */
	void disconnect();
}
