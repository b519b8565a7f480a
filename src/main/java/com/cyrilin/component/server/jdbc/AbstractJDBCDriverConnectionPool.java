/*
 * Keeps a pool of JDBC connections opened through a driver that a subclass supplies, handing them
 * out from a free queue or by connecting anew. init reads the URL, credentials and sizing
 * properties, calls the subclass hook onInit, loads the driver, opens the initial free connections
 * and marks the pool RUNNING. getConnection moves a connection into the in-use list;
 * releaseConnection moves it back, or closes it when corrupted, and wakes callers blocked on the
 * pool's monitor. Closing passes through CLOSING, where only flows matched against root stack
 * frames saved when closing began may still borrow, and then CLOSED, where all held connections
 * are closed. Free connections are also purged when a borrow arrives after the inactivity timeout.
 */
package com.cyrilin.component.server.jdbc;

import com.tplus.transform.runtime.vm.StackFrame;
import com.tplus.transform.runtime.vm.VolanteVMUtils;
import com.tplus.transform.util.log.Log;
import com.tplus.transform.util.log.LogFactory;
import com.tplus.transform.util.sql.connection.ConnectionInfo;
import com.tplus.transform.util.sql.connection.ConnectionInfoList;
import com.tplus.transform.util.sql.connection.ConnectionPool;
import com.tplus.transform.util.sql.connection.ConnectionPoolStatus;
import com.tplus.transform.util.sql.connection.ConnectionXML;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;

@SuppressWarnings("serial")
public abstract class AbstractJDBCDriverConnectionPool implements ConnectionPool, Serializable {

	protected static Log log = LogFactory.getLog(AbstractJDBCDriverConnectionPool.class);
	private static final String MAX_WAIT_MILLIS_PROPERTY = "maxWaitMillis";
	private static final String MAX_SIZE_PROPERTY = "maxSize";
	private static final String INITIAL_SIZE_PROPERTY = "initialSize";
	/**
	 * A negative maxSize means no cap, because every size check first tests maxSize >= 0. A
	 * negative maxWaitMillis is turned into Integer.MAX_VALUE in init.
	 */
	private static final int INITIAL_SIZE_DEFAULT = 0;
	private static final int MAX_SIZE_DEFAULT = -1;

	private static final int MAX_WAIT_MILLIS_DEFAULT = -1;

	public static final String DEFAULT_TRANSACTION_ISOLATION_LEVEL = "defaultTransactionIsolation";

	String connectionStr = null;
	/**
	 * Transient, so it is null after deserialization; initInstance then loads the driver again and
	 * reopens the initial connections.
	 */
	private transient Driver driver = null;
	String dbuserName = null;
	String dbpassword = null;

	ConnectionInfo connectionInfo;

	transient boolean initialized = false;
	transient Queue<Connection> freeConnections = new LinkedList<Connection>();
	transient List<Connection> inuseConnections = new ArrayList<Connection>();

	/**
	 * Zero means no borrow yet. checkInactivity skips the purge in that case, and isIdle treats
	 * the pool as idle.
	 */
	private volatile long lastUsage;

	/**
	 * Milliseconds, so the default is 3,600,000 (one hour). A configured inactivity-timeout is
	 * given in seconds.
	 */
	private long inactivityTimeout = 60 * 60 * 1000;
	private ConnectionPoolStatus status = ConnectionPoolStatus.READY;
	private static final String CLOSE_CONNECTION_POOL_MESSAGE = "Closing the connection pool '";

	private int maxWaitMillis;
	private int maxSize;

	public AbstractJDBCDriverConnectionPool() {
		super();
	}

	// Connections are not serialized, so a deserialized pool starts with empty queues.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Default reading restores only the non-transient fields such as the URL, credentials,
		// connectionInfo and sizes.
		in.defaultReadObject();
		freeConnections = new LinkedList<Connection>();
		inuseConnections = new ArrayList<Connection>();
	}

	@Override
	public void init(ConnectionInfo connectionInfo) throws SQLException {
		this.connectionInfo = connectionInfo;
		connectionStr = connectionInfo.getURL();
		dbuserName = connectionInfo.getUserName();
		dbpassword = connectionInfo.getPassword();
		String inactivityStr = connectionInfo.getProperty("inactivity-timeout");
		if (inactivityStr != null) {
			try {
				// The 1000L factor makes this a long multiplication, so "3600" becomes 3,600,000
				// ms without int overflow. A non-numeric value throws NumberFormatException, which
				// is an IllegalArgumentException, so it is logged and the one-hour default stays.
				inactivityTimeout = Integer.parseInt(inactivityStr) * 1000L;
			} catch (IllegalArgumentException e) {
				log.warn("Error parsing 'inactivity-timeout' property' from the datasource '" + connectionInfo.getName() + "'", e);
			}
		}

		maxWaitMillis = connectionInfo.getIntProperty(MAX_WAIT_MILLIS_PROPERTY, MAX_WAIT_MILLIS_DEFAULT);
		// Any negative wait, including the default -1, makes borrowers wait practically without
		// limit.
		if (maxWaitMillis < 0) {
			maxWaitMillis = Integer.MAX_VALUE;
		}
		maxSize = connectionInfo.getIntProperty(MAX_SIZE_PROPERTY, MAX_SIZE_DEFAULT);

		// onInit runs before the driver is loaded. If either step throws, the status stays READY
		// instead of RUNNING.
		onInit();
		initInstance();

		setStatus(ConnectionPoolStatus.RUNNING);
	}

	@Override
	public String getDialect() {
		if (connectionInfo != null) {
			return connectionInfo.getProperty("dialect");
		}
		return null;
	}

	@Override
	public ConnectionPoolStatus getStatus() {
		return status;
	}

	public void setStatus(ConnectionPoolStatus status) {
		this.status = status;
	}

	protected abstract void onInit() throws SQLException;

	public synchronized int getConnectionCount() {
		return freeConnections.size() + inuseConnections.size();
	}

	@Override
	public int getInUseConnectionCount() {
		return inuseConnections.size();
	}

	@Override
	public int getFreeConnectionCount() {
		return freeConnections.size();
	}

	/**
	 * Runs its body only while driver is null, so repeated calls from getConnection and
	 * releaseConnection are cheap. A loadDriver failure of any kind is rethrown as an SQLException
	 * carrying the original cause.
	 */
	synchronized void initInstance() throws SQLException {
		if (driver == null) {
			try {
				driver = loadDriver();
			} catch (Exception e) {
				SQLException sqlException = new SQLException("Error instantiating driver " + e.getMessage());
				sqlException.initCause(e);
				throw sqlException;
			}

			createInitialConnections();
		}
	}

	/**
	 * Stops at the first failed connect and keeps the connections already opened. The failure is
	 * only logged, so init still succeeds and later borrows try to connect again.
	 */
	private void createInitialConnections() {
		int initialSize = getAndFixInitialSize();

		try {
			for (int i = 0; i < initialSize; i++) {
				freeConnections.add(connect());
			}
		} catch (Exception e) {
			log.warn("Unable to connect to database - " + e.getMessage(), e);
		}
	}

	private int getAndFixInitialSize() {
		// Example: initialSize 10 with maxSize 5 is clamped to 5. With maxSize -1 no clamp
		// applies.
		int initialSize = connectionInfo.getPositiveIntProperty(INITIAL_SIZE_PROPERTY, INITIAL_SIZE_DEFAULT);
		if (maxSize >= 0 && initialSize > maxSize) {
			log.warn("InitialSize is higher than the MaxSize. Resetting initialSize to " + maxSize);
			initialSize = maxSize;
		}
		return initialSize;
	}

	// Must be overridden by driver specific implementation.
	protected abstract Driver loadDriver() throws SQLException, InstantiationException, IllegalAccessException;

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	@Override
	public synchronized Connection getConnection() throws SQLException {
		// The status check comes before initInstance, so a closed pool never loads a driver.
		// checkInactivity runs before counting, so free connections it purges no longer count
		// toward maxSize.
		checkConnectionPoolActive(this);
		initInstance();
		checkInactivity();
		boolean isFull = false;
		// Example: with maxSize 5, 3 in use and none free, a new connection is opened. With 5 in
		// use the caller waits. Whenever a free connection exists it is reused.
		if (maxSize >= 0) {
			isFull = getConnectionCount() >= maxSize;
		}
		Connection con;
		if (!isFull && freeConnections.isEmpty()) {
			con = connect();
		} else {
			// Pool is full or has free connections; take one from the free pool, waiting if needed.
			con = acquireConnectionFromFreePool();
		}
		// Reached only after a connection was obtained; a failed connect or a timeout throws
		// before anything is recorded as in use.
		inuseConnections.add(con);
		return con;
	}

	
	/**
	 * wait() releases the pool monitor, which lets releaseConnection add connections and call
	 * notifyAll. The loop then re-checks the queue after every wake-up.
	 */
	private synchronized Connection acquireConnectionFromFreePool() throws SQLException {
		try {
			long startTime = System.currentTimeMillis();
			while (freeConnections.isEmpty()) {
				// A corrupted release frees a slot under maxSize, which is filled with a new
				// connection unless the pool was closed meanwhile.
				if (getStatus() != ConnectionPoolStatus.CLOSED && getConnectionCount() < maxSize) {
					return connect();
				}
				long elapsed = System.currentTimeMillis() - startTime;
				// Breaking here keeps the wait argument positive. wait(0) would block until
				// notified, with no timeout. Example: with maxWaitMillis 5000 and 2000 ms already
				// elapsed, the thread waits up to 3000 ms more.
				if (elapsed >= maxWaitMillis) {
					break;
				}
				wait(maxWaitMillis - elapsed);
			}
			// After a timeout the queue may still be empty; poll then returns null and the caller
			// gets the size, busy and idle counts in the exception.
			Connection con = freeConnections.poll();
			if (con == null) {
				throw new SQLException("Timeout waiting for idle object[size:" + getConnectionCount() + "; busy:" + inuseConnections.size() + "; idle:" + freeConnections.size() + "]");
			}
			return con;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see it.
			Thread.currentThread().interrupt();
			throw new SQLException(e.getMessage(), e);
		}
	}


	private void checkConnectionPoolActive(ConnectionPool connectionPool) throws SQLException {
		ConnectionPoolStatus poolStatus = connectionPool.getStatus();
		// While closing, only flows that were active when closing started may still get connections.
		if (poolStatus == ConnectionPoolStatus.CLOSING && !VolanteVMUtils.presentInStackFrames(stackFrameList)) {
			throw new SQLException("Unable to get connection from the closing Connection Pool - " + connectionInfo.getName());
		}

		if (poolStatus == ConnectionPoolStatus.CLOSED) {
			throw new SQLException("Unable to get connection from the closed Connection Pool - " + connectionInfo.getName());
		}
	}

	private void dumpStats() {
		log.info("FreeConnections = " + freeConnections.size() + ", usedConnections=" + inuseConnections.size() + ":" + System.identityHashCode(this));
	}

	protected Connection connect() throws SQLException {
		Properties props = connectionInfo.getDriverProperties();
		Connection con = null;
		try {
			// By the JDBC contract a driver returns null when it does not accept the URL, which is
			// reported as a connection error. The new connection is not recorded here; the caller
			// adds it to a list.
			con = driver.connect(connectionStr, props);
			if (con == null) {
				throw new SQLException("Error connecting to " + connectionInfo.getURL() + " as " + connectionInfo.getUserName());
			} else {
				// Each new connection gets the configured auto-commit mode and, if one is set, the
				// isolation level. An SQLException from these calls closes the connection before
				// rethrowing.
				con.setAutoCommit(connectionInfo.isAutoCommit());
				Integer transactionIsolationLevel = getDefaultIsolationLevel();
				if (transactionIsolationLevel != null) {
					con.setTransactionIsolation(transactionIsolationLevel);
				}
				return con;
			}
		} catch (SQLException e) {
			log.debug("Error connecting to " + connectionInfo.getURL() + " as " + connectionInfo.getUserName(), e);
			// A connection the driver opened but that rejected its settings is not kept open.
			if (con != null) {
				con.close();
			}
			throw e;
		}

	}

	private void checkInactivity() {
		long currentUsage = System.currentTimeMillis();

		// Example: with the one-hour default, a borrow made 3,600,001 ms after the previous one
		// closes every free connection. In-use connections are left alone.
		if (lastUsage != 0) {
			if ((currentUsage - lastUsage) > inactivityTimeout) { // inactive longer than the inactivity timeout.
				if (!freeConnections.isEmpty()) {
					purgeInfo("Purging connections on timeout");
				}
				closeFreeConnections(null);
			}
		}

		// Updated on every borrow, so inactivity is measured between borrows, not releases.
		lastUsage = currentUsage;
	}

	private void purgeInfo(String reason) {
		log.info("[Cleanup]" + reason);
	}

	public synchronized void releaseConnection(Connection con) throws SQLException {
		initInstance();
		// Only connections this pool handed out go back to the free queue. notifyAll wakes threads
		// waiting in acquireConnectionFromFreePool.
		if (inuseConnections.remove(con)) {
			freeConnections.add(con);
			notifyAll();
		} else {
			log("Connection release error. Attempting to release unmanaged connection " + con.hashCode());
		}
	}

	@Override
	public synchronized void releaseConnection(Connection con, boolean corrupted) throws SQLException {
		initInstance();
		// A connection this pool does not hold is ignored without a log entry. A failure while
		// closing a corrupted connection is only logged.
		if (inuseConnections.remove(con)) {
			// A corrupted connection is closed rather than reused. Its slot then counts as free
			// capacity for a new connect, and waiting callers are woken to take it.
			if (corrupted) {
				try {
					purgeInfo("Discarding possibly corrupted connection");
					con.close();
				} catch (SQLException e) {
					log.debug("Failed closing corrupted connection - " + e.getMessage(), e);
				}
			} else {
				freeConnections.add(con);
			}
			notifyAll();
		}
	}

	@Override
	public void commit(Connection con) throws SQLException {
		// JDBC rejects commit and rollback calls on a connection in auto-commit mode, so both are
		// skipped there.
		if (!con.getAutoCommit()) {
			con.commit();
		}
	}

	@Override
	public void rollback(Connection con) throws SQLException {
		if (!con.getAutoCommit()) {
			con.rollback();
		}
	}

	/**
	 * Closes all the connections in the pool and empties in-use and free List
	 * 
	 * @throws SQLException
	 *             on errors.
	 */
	@Override
	public synchronized void closeAllConnections() throws SQLException {
		// In-use connections are closed before free ones. Errors do not stop the loops, and only
		// the last error is thrown.
		SQLException toThrow = closeInUseConnections(null);
		toThrow = closeFreeConnections(toThrow);

		if (toThrow != null) {
			throw toThrow;
		}
	}

	/**
	 * Closes the connection pool
	 * 
	 * @throws SQLException
	 *             on errors.
	 */
	@Override
	public synchronized void close() throws SQLException {
		// The status is set first, so getConnection rejects new borrows and the waiting loop stops
		// opening connections. A second call does nothing.
		if (getStatus() != ConnectionPoolStatus.CLOSED) {
			setStatus(ConnectionPoolStatus.CLOSED);
			closeAllConnections();
		}
	}
	/**
	 * Closes the connection pool
	 * 
	 * @throws SQLException
	 *             on errors.
	 */
	@Override
	public void close(long timeout) throws SQLException, InterruptedException {
		// Acts only on a RUNNING pool. The finally block closes the pool even when the wait is
		// interrupted; the interruption is then rethrown.
		if (getStatus() == ConnectionPoolStatus.RUNNING) {
			setStatus(ConnectionPoolStatus.CLOSING);
			try {
				waitForAllFlowsToClose(connectionInfo, timeout);
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
				throw e;
			} finally {
				close();
			}
		}
	}

	
	private void waitForAllFlowsToClose(ConnectionInfo connectionInfo, long forceCloseTimeout) throws InterruptedException {
		// Sets the list that checkConnectionPoolActive and isConnectionPoolInUse compare against.
		saveStackFrames();//Root stack frames.
		// A timeout of -1 or less uses connection-close-timeout, 10,000 ms by default. The poll
		// interval defaults to 100 ms, and the idle timeout defaults to the force timeout.
		if(forceCloseTimeout <= -1) {
			forceCloseTimeout = getTimeoutProperty(connectionInfo,"connection-close-timeout", 10000);
		}
		long connectionCloseRevalidateDelay = getTimeoutProperty(connectionInfo,"connection-close-validation-interval", 100);
		long connectionCloseIdleTimeout = getTimeoutProperty(connectionInfo, "connection-close-inactive-timeout", forceCloseTimeout);
		
		
		long startTime = System.currentTimeMillis();
		long endTime = startTime + forceCloseTimeout;
		String name = connectionInfo != null ? connectionInfo.getName() : "unknown";
		log.debug("Waiting for the active transaction to be closed in the connection pool " + name);
		// A timeout of 0 skips the loop and logs the expiry message. Otherwise the loop sleeps,
		// returns early once no borrow happened for the idle timeout, and recomputes the time left
		// until endTime.
		while (forceCloseTimeout > 0 && isConnectionPoolInUse()) {
			Thread.sleep(connectionCloseRevalidateDelay);

			if(isIdle(connectionCloseIdleTimeout)) {
				log.info(CLOSE_CONNECTION_POOL_MESSAGE + name + "' : " + "Connection close inactive timeout expired.");
				return;
			}
			forceCloseTimeout = endTime  - System.currentTimeMillis();
		}
		if (forceCloseTimeout > 0) {
			log.info(CLOSE_CONNECTION_POOL_MESSAGE + name + "' : " + "No Active usage found.");
		} else {
			log.info(CLOSE_CONNECTION_POOL_MESSAGE + name + "' : " + "Connection close timeout expired");
		}
	}
	
	private boolean isConnectionPoolInUse() {
		// The pool counts as in use while any connection is borrowed or VolanteVMUtils still finds
		// the saved root stack frames.
		return !inuseConnections.isEmpty() || VolanteVMUtils.presentInRootStackFrames(stackFrameList); // Active flow.
	}
	
	
	public boolean isIdle(long duration) {
		// With lastUsage 0 this is true for any duration shorter than the current epoch time, so a
		// pool that was never used closes at the first check.
		return (lastUsage + duration) < System.currentTimeMillis();
	}
	
	private long getTimeoutProperty(ConnectionInfo connectionInfo, String property, long defaultValue) {
		if (connectionInfo != null) {
			String value = connectionInfo.getProperty(property);
			// Values are parsed as int and widened. Non-numeric text throws NumberFormatException,
			// and a negative value is rejected. Without connectionInfo the default is returned
			// unchecked.
			long timeout = value != null ? Integer.parseInt(value) : defaultValue;
			if (timeout < 0) {
				throw new IllegalArgumentException(property + " property should not be negative.");
			}
			return timeout;
		}
		return defaultValue;
	}


	private synchronized SQLException closeInUseConnections(SQLException toThrow) {
		if (inuseConnections != null) {
			for (int i = 0; i < inuseConnections.size(); i++) {
				Connection con = inuseConnections.get(i);
				try {
					// A rollback or close error is kept, and the loop moves on to the next
					// connection. The list is cleared afterward, whatever happened.
					rollback(con);
					con.close();
				} catch (SQLException e) {
					toThrow = e;
				}
			}
			inuseConnections.clear();
		}
		return toThrow;
	}

	private synchronized SQLException closeFreeConnections(SQLException toThrow) {
		if (freeConnections != null) {
			Connection oldConnection;
			// poll removes each connection before closing it, so the queue ends empty even when
			// some closes fail.
			while ((oldConnection = freeConnections.poll()) != null) {
				try {
					oldConnection.close();
				} catch (SQLException e) {
					toThrow = e;
				}
			}
		}
		return toThrow;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Closes whatever connections the pool still holds when the object is finalized.
		closeAllConnections();
	}

	public static ConnectionInfo getDefaultConnectionInfo() throws Exception {
		// The db.xml system property names the file, otherwise "db.xml" in the working directory.
		// A blank or missing db.datasource selects the list's default connection.
		String xmlFile = System.getProperty("db.xml");
		if (xmlFile == null) {
			xmlFile = "db.xml";
		}

		if (!new File(xmlFile).exists()) {
			throw new IllegalArgumentException("File not found " + xmlFile);
		}

		String dataSource = System.getProperty("db.datasource");

		ConnectionXML connectionXML = new ConnectionXML();
		ConnectionInfoList connectionInfoList = connectionXML.read(xmlFile);
		ConnectionInfo info;
		if (dataSource == null || dataSource.trim().length() == 0) {
			info = connectionInfoList.getDefaultConnection();
		} else {
			info = connectionInfoList.getConnectionInfo(dataSource);
		}
		return info;
	}

	static void log(String message) {
	}

	void logStatus(Connection con, boolean release) {
		String message = "";
		if (con != null) {
			if (release) {
				message = "Releasing connection ";
			} else {
				message = "Acquiring connection ";
			}
			message += con.hashCode() + ". ";
		}
		message += ("In use = " + inuseConnections.size() + " free = " + freeConnections.size());
		log.debug(message);
	}

	public int getConnectionsInUse() {
		return inuseConnections.size();
	}

	/**
	 * Empty until waitForAllFlowsToClose saves the root stack frames.
	 */
	private List<StackFrame> stackFrameList = Collections.emptyList();

	private void saveStackFrames() {
		stackFrameList = VolanteVMUtils.getAllRootStackFrames();
	}

	public Integer getDefaultIsolationLevel() {
		// Read on every connect. The integer is passed straight to
		// Connection.setTransactionIsolation. A non-integer value is logged and yields null, which
		// leaves the driver's default isolation.
		String level = connectionInfo.getProperty(DEFAULT_TRANSACTION_ISOLATION_LEVEL);
		if (level != null) {
			try {
				return Integer.parseInt(level);
			} catch (NumberFormatException e) {
				log.warn("The '" + DEFAULT_TRANSACTION_ISOLATION_LEVEL + "' property value should be a valid Integer. " + "The given invalid value '" + level + "' is ignored.");
			}
		}
		return null;
	}

}
