// Stand-in for the server runtime's connection pool status.
package com.tplus.transform.util.sql.connection;

public enum ConnectionPoolStatus {
	READY, RUNNING, CLOSING, CLOSED
}
