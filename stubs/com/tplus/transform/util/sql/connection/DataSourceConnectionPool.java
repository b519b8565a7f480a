// Stand-in for the server runtime's data-source pool: a ConnectionPool over a javax.sql.DataSource
// looked up in JNDI under the connection's url. The data source pools by itself, so a released
// connection is closed, which hands it back.
package com.tplus.transform.util.sql.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceConnectionPool implements ConnectionPool {

	private ConnectionInfo connectionInfo;
	private DataSource dataSource;
	private boolean containerManagedTransaction = true;
	private ConnectionPoolStatus status = ConnectionPoolStatus.READY;
	private final List<Connection> inuseConnections = new ArrayList<Connection>();

	public void setContainerManagedTransaction(boolean containerManagedTransaction) {
		this.containerManagedTransaction = containerManagedTransaction;
	}

	@Override
	public void init(ConnectionInfo connectionInfo) throws SQLException {
		this.connectionInfo = connectionInfo;
		try {
			dataSource = (DataSource) new InitialContext().lookup(connectionInfo.getURL());
		} catch (NamingException e) {
			throw new SQLException("Unable to look up data source " + connectionInfo.getURL(), e);
		}
		status = ConnectionPoolStatus.RUNNING;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	@Override
	public String getDialect() {
		return connectionInfo != null ? connectionInfo.getProperty("dialect") : null;
	}

	@Override
	public ConnectionPoolStatus getStatus() {
		return status;
	}

	public synchronized int getConnectionCount() {
		return inuseConnections.size();
	}

	@Override
	public synchronized int getInUseConnectionCount() {
		return inuseConnections.size();
	}

	@Override
	public int getFreeConnectionCount() {
		return 0;
	}

	@Override
	public synchronized Connection getConnection() throws SQLException {
		Connection con = dataSource.getConnection();
		con.setAutoCommit(connectionInfo.isAutoCommit());
		inuseConnections.add(con);
		return con;
	}

	@Override
	public synchronized void releaseConnection(Connection con, boolean corrupted) throws SQLException {
		inuseConnections.remove(con);
		con.close();
	}

	@Override
	public void commit(Connection con) throws SQLException {
		if (!containerManagedTransaction && !con.getAutoCommit()) {
			con.commit();
		}
	}

	@Override
	public void rollback(Connection con) throws SQLException {
		if (!containerManagedTransaction && !con.getAutoCommit()) {
			con.rollback();
		}
	}

	@Override
	public synchronized void closeAllConnections() throws SQLException {
		for (Connection con : inuseConnections) {
			con.close();
		}
		inuseConnections.clear();
	}

	@Override
	public void close() throws SQLException {
		status = ConnectionPoolStatus.CLOSED;
		closeAllConnections();
	}

	@Override
	public void close(long timeout) throws SQLException {
		close();
	}
}
