package org.weldero.connection;

import java.util.Dictionary;
import java.util.Hashtable;

import org.weldero.db.objects.Connect;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
*
* Posts the connect status through EventAdmin
* 
*/

public class ConnectEventPublisher implements IWidgetsConstants {
	private final EventAdmin admin;
	private LogService logService;
	
	private final String EVENT_CONNECT = "CONNECT";
	private final String EVENT_DISCONNECT = "DISCONNECT";
	private final String EVENT_SEND = "send 'weldero/DBConnect' : ";
	
	public ConnectEventPublisher(EventAdmin admin, LogService logService) {
		this.admin = admin;
		this.logService = logService;
	}
	
	/**
	 * Posts asynchronously on topic "weldero/DBConnect" with the Connect under key "connect". The
	 * log line says DISCONNECT when the Connect reports not connected, so the same call serves
	 * both transitions.
	 */
	public void sendConnectEvent(Connect connect) {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		dict.put(EVENT_CONNECT.toLowerCase(), connect);
		Event event = new Event("weldero/DBConnect", dict);
		admin.postEvent(event);
		if (logService != null) {
			String text = EVENT_CONNECT;
			if (!connect.isConnected())
				text = EVENT_DISCONNECT;
			// Level 5 is above the standard LogService range of 1 to 4, so readers filtering by
			// those levels may drop it.
			logService.log(5, EVENT_SEND + text);
		}
	}

}
