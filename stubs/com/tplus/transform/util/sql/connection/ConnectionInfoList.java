// Stand-in for the server runtime's list of the connections in a db.xml file.
package com.tplus.transform.util.sql.connection;

import java.util.ArrayList;
import java.util.List;

public class ConnectionInfoList {

	final List<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();

	/** The first connection in the file, or null when it has none. */
	public ConnectionInfo getDefaultConnection() {
		return connections.isEmpty() ? null : connections.get(0);
	}

	public ConnectionInfo getConnectionInfo(String name) {
		for (ConnectionInfo info : connections) {
			if (info.getName().equals(name)) {
				return info;
			}
		}
		return null;
	}
}
