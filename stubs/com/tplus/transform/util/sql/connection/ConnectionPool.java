// Stand-in for the server runtime's connection pool interface.
package com.tplus.transform.util.sql.connection;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionPool {

	void init(ConnectionInfo connectionInfo) throws SQLException;

	String getDialect();

	ConnectionPoolStatus getStatus();

	int getInUseConnectionCount();

	int getFreeConnectionCount();

	Connection getConnection() throws SQLException;

	void releaseConnection(Connection con, boolean corrupted) throws SQLException;

	void commit(Connection con) throws SQLException;

	void rollback(Connection con) throws SQLException;

	void closeAllConnections() throws SQLException;

	void close() throws SQLException;

	void close(long timeout) throws SQLException, InterruptedException;
}
