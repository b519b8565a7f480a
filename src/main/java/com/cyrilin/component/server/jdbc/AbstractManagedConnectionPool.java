package com.cyrilin.component.server.jdbc;

import com.tplus.transform.util.log.Log;
import com.tplus.transform.util.log.LogFactory;
import com.tplus.transform.util.sql.connection.ConnectionInfo;
import com.tplus.transform.util.sql.connection.ConnectionPool;
import com.tplus.transform.util.sql.connection.ConnectionPoolStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * This is a managed version of a delegate connection pool
 */

public abstract class AbstractManagedConnectionPool
        implements ManagedConnectionPool {

    protected static Log log = LogFactory.getLog(AbstractManagedConnectionPool.class);

    /**
     * Keyed by the JTA Transaction object, so every thread working in the same transaction shares
     * one connection; entries are added on first use and removed when the transaction completes.
     */
    private Map<Transaction, ActiveConnectionInfo> txToManagedConnectionMap = Collections.synchronizedMap(new Hashtable<Transaction, ActiveConnectionInfo>());


    /**
     * holds the instance of the unmanaged connection pool which is delegated to
     * for actual connection management
     */
    ConnectionPool delegatePool;

    public AbstractManagedConnectionPool(ConnectionPool connectionPool) {
        this.delegatePool = connectionPool;
    }

    public AbstractManagedConnectionPool() {
    }

    protected ConnectionPool getDelegatePool() {
        return this.delegatePool;
    }

    public void setDelegatePool(ConnectionPool delegatePool) {
        this.delegatePool = delegatePool;
    }

    /**
     * Get the underlying connection.
     * The manner in which this method works depends on whether the action is taking place withing the context of an XA/JTA compliant transaction
     * or somewhere else, such as in an EJB, client, etc.
     * If there is a JTA transaction, managed connection semantics are followed.
     * If there is no JTA transaction then unmanaged connection semantics are followed.
     */
    protected Connection getConnectionImpl() throws SQLException {
        try {

            if (isTransactionActive()) {

                // A transaction reuses one physical connection: only the first request in it takes
                // a connection from the delegate pool and enlists it.
                ActiveConnectionInfo activeConnectionInfo = getActiveConnectionInfo();

                if (activeConnectionInfo == null) {
                    Connection currentConnection = delegatePool.getConnection();
                    LocalXAResource xaResource = new LocalXAResource(currentConnection, this);
                    activeConnectionInfo = new ActiveConnectionInfo(currentConnection, xaResource);
                    // Enlisting before storing the info means a failed enlist leaves no map entry,
                    // so the next request tries again rather than reusing a connection the
                    // transaction does not know about. The connection goes back to the pool.
                    try {
                        enlist(xaResource);
                    } catch (Exception ex) {
                        delegatePool.releaseConnection(currentConnection, false);
                        throw ex;
                    }
                    setActiveConnectionInfo(activeConnectionInfo);
                }
                // increment the lock count on this resource
                activeConnectionInfo.resourceLockCount++;
                if (isDebugEnabled()) {
                    log.debug("[Get connection] - " + activeConnectionInfo);
                }
                return activeConnectionInfo.currentConnection;

            } else {
                // Without a transaction every call takes its own connection from the delegate pool
                // and nothing is shared.
                log.warn("Getting connection outside of transaction");
                return delegatePool.getConnection();
            }

        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    public void init(ConnectionInfo connectionInfo) throws SQLException {
        getDelegatePool().init(connectionInfo);
    }

    public Connection getConnection() throws SQLException {
        return getConnectionImpl();
    }

    private boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void releaseConnection(Connection con) throws java.sql.SQLException {
        releaseConnection(con, false);
    }

    /**
     * Release a connection
     */
    protected void releaseConnectionImpl(java.sql.Connection con, boolean corrupted) throws java.sql.SQLException {
        try {
            ActiveConnectionInfo activeConnectionInfo = getActiveConnectionInfo();

            // Only the connection handed out for the current transaction takes the managed path;
            // any other connection, including one got before the transaction started, is committed
            // and returned directly.
            if ((activeConnectionInfo != null) && (activeConnectionInfo.currentConnection == con)) {

                activeConnectionInfo.resourceLockCount--;
                if (isDebugEnabled() && corrupted) {
                    log.debug("Release managed connection with error=" + corrupted);
                }
                if (corrupted)
                    activeConnectionInfo.setErrors(true);

                if (isDebugEnabled()) {
                    log.debug("[Release connection] - " + activeConnectionInfo);
                }

                // The resource is delisted when the last holder releases it, not on every release;
                // the connection itself stays bound to the transaction until afterCompletion.
                if (activeConnectionInfo.resourceLockCount == 0) {
                    delist(activeConnectionInfo.xaResource);
                }

            } else {
                log.warn("Releasing connection outside of transaction");
                // The commit comes before the return to the pool so work done outside a
                // transaction is not lost when the connection is reused. The connection is
                // returned even when the commit fails.
                try {
                    con.commit();
                } finally {
                    delegatePool.releaseConnection(con, corrupted);
                }
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SQLException(ex.getClass().getName() + ":" + ex.getMessage());
        }
    }

    public void releaseConnection(java.sql.Connection con, boolean corrupted) throws java.sql.SQLException {
        releaseConnectionImpl(con, corrupted);
    }

    /**
     * Takes no action if there is a transaction active.
     * If there is no transaction this call is deferred to the delegate pool.
     */
    public void commit(Connection con) throws java.sql.SQLException {
        try {

            // Inside a transaction the outcome is decided by the transaction manager through the
            // enlisted resource, so explicit commits and rollbacks from callers are ignored.
            if (isTransactionActive()) {
                if (isDebugEnabled()) {
                    log.debug("Commit in transaction ignored - " + getActiveConnectionInfo());
                }
            } else {
                delegatePool.commit(con);
            }

        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Takes no action if there is a transaction active.
     * If there is no transaction this call is deferred to the delegate pool.
     */
    public void rollback(Connection con) throws java.sql.SQLException {
        try {

            if (isTransactionActive()) {
                if (isDebugEnabled()) {
                    log.debug("Rollback in transaction ignored - " + getActiveConnectionInfo());
                }
            } else {
                delegatePool.rollback(con);
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    public void closeAllConnections() throws SQLException {
        getDelegatePool().closeAllConnections();
    }

    /**
     * Close this connection pool
     */
    public void close() throws SQLException {
        getDelegatePool().close();
    }

    public void close(long forceCloseTimeout) throws SQLException, InterruptedException {
        getDelegatePool().close(forceCloseTimeout);
    }

    public ConnectionPoolStatus getStatus() {
        return getDelegatePool().getStatus();
    }

    /**
     * Called through the enlisted resource when the transaction manager commits; here the actual
     * commit goes to the delegate pool.
     */
    public void commitManagedConnection(Connection con) throws ResourceException {
        try {
            ActiveConnectionInfo activeConnectionInfo = getActiveConnectionInfo();
            if (isDebugEnabled()) {
                log.debug("[Commit managed connection] - " + activeConnectionInfo + ", Thread Id=" + Thread.currentThread().hashCode());
            }
            delegatePool.commit(con);

        } catch (Exception ex) {
            throw new ResourceException(ex.getMessage());
        }
    }

    public void rollbackManagedConnection(Connection con) throws ResourceException {
        try {

            // The info is found by its connection, as the transaction manager may roll back from a
            // thread the transaction is not associated with, such as on a timeout.
            ActiveConnectionInfo activeConnectionInfo = null;
            synchronized (txToManagedConnectionMap) {
                for (ActiveConnectionInfo info : txToManagedConnectionMap.values()) {
                    if (info.currentConnection == con) {
                        activeConnectionInfo = info;
                    }
                }
            }

            if (isDebugEnabled()) {
                log.debug("[Rollback managed connection]- " + activeConnectionInfo);
            }
            // Marks the connection so that it is released to the delegate pool as corrupted after
            // the transaction ends.
            activeConnectionInfo.errors = true;
            delegatePool.rollback(con);


        } catch (Exception ex) {
            throw new ResourceException(ex.getMessage(), ex);
        }
    }

    public void startTransaction(Connection con) throws ResourceException {
    }


    // methods requiring external configuration

    /**
     * Get the transaction manager
     */
    abstract protected TransactionManager getTransactionManager() throws NamingException;


    /**
     * Check if this is in transaction ...
     */
    boolean isTransactionActive() throws javax.naming.NamingException, javax.transaction.SystemException {
        // Any status other than no-transaction counts as active, including transactions already
        // marked for rollback or in completion.
        return getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION;
    }


    /**
     * Get the currently active transaction
     */
    Transaction getActiveTransaction()
            throws javax.naming.NamingException, javax.transaction.SystemException {

        return getTransactionManager().getTransaction();
    }

    /**
     * Get the connection info for this transaction
     */
    ActiveConnectionInfo getTransactionConnectionInfo(Transaction transaction)
            throws javax.naming.NamingException, javax.transaction.SystemException {

        // With no current transaction there is nothing to look up, so the lookup returns null.
        if (transaction != null) {
            return txToManagedConnectionMap.get(transaction);
        }
        return null;
    }

    /**
     * Get the connection info for this transaction
     */
    ActiveConnectionInfo getActiveConnectionInfo()
            throws javax.naming.NamingException, javax.transaction.SystemException {

        return getTransactionConnectionInfo(getActiveTransaction());
    }

    /**
     * Set the connection info for this transaction
     */
    void setTransactionConnectionInfo(Transaction transaction, ActiveConnectionInfo activeConnectionInfo)
            throws javax.naming.NamingException, javax.transaction.SystemException {
        txToManagedConnectionMap.put(transaction, activeConnectionInfo);
    }

    /**
     * Set the connection info for this transaction
     */
    void setActiveConnectionInfo(ActiveConnectionInfo activeConnectionInfo)
            throws javax.naming.NamingException, javax.transaction.SystemException {

        setTransactionConnectionInfo(getActiveTransaction(), activeConnectionInfo);
    }

    /**
     * Remove the connection info
     */
    void removeTransactionConnectionInfo(Transaction transaction) {
        txToManagedConnectionMap.remove(transaction);
    }

    /**
     * Enlist resource
     */
    private void enlist(LocalXAResource resource) throws Exception {
        Transaction trans = getActiveTransaction();
        trans.enlistResource(resource);
        // The synchronization makes sure the map entry is cleared and the connection returned once
        // the transaction finishes, whatever its outcome.
        trans.registerSynchronization(new TxRemover(trans));
    }

    /**
     * Delist resource
     */
    private void delist(LocalXAResource resource) throws Exception {
        getActiveTransaction().delistResource(resource, XAResource.TMSUCCESS);
    }

    private class TxRemover implements Synchronization {
        private Transaction tx;

        public TxRemover(Transaction tx) {
            this.tx = tx;
        }

        /**
         * Nothing is needed before completion; cleanup happens only after the outcome is known.
         */
        public void beforeCompletion() {
        }

        public void afterCompletion(int status) {

            try {
                // An exception from afterCompletion would go back to the transaction manager, so
                // SQL errors during release are dropped here.
                releaseManagedConnection(tx);
            } catch (SQLException e) {
            }
            // Drops the reference so the finished transaction can be collected.
            tx = null;
        }
    }


    /**
     * Called upon completion of a transaction
     */
    private void releaseManagedConnection(Transaction transaction) throws SQLException {
        // The entry is removed first, so even a leaked connection (count above zero) no longer
        // stays attached to the finished transaction.
        ActiveConnectionInfo transactionConnectionInfo = txToManagedConnectionMap.remove(transaction);
        if (isDebugEnabled()) {
            log.debug("Releasing managed connection, errors = " + transactionConnectionInfo.errors);
        }
        // A count of zero means every get was matched by a release; only then is it safe to return
        // the connection to the pool, passing on any recorded errors.
        if (transactionConnectionInfo.resourceLockCount == 0) {
            removeTransactionConnectionInfo(transaction);
            delegatePool.releaseConnection(transactionConnectionInfo.currentConnection, transactionConnectionInfo.errors);
        } else {
            log.error("JDBC Connection leak. Connection acquired within a transaction " + transactionConnectionInfo + " has not been released");
        }
        // Clears the resource reference so it is not used again after the transaction.
        transactionConnectionInfo.xaResource = null;
        if (isDebugEnabled()) {
            log.debug("[Release managed connection] - " + transactionConnectionInfo);
        }
    }

    /**
     * Per-transaction state: the shared connection, its enlisted resource, whether any error was
     * reported, and how many gets are still outstanding.
     */
    static class ActiveConnectionInfo {

        Connection currentConnection;
        LocalXAResource xaResource;
        boolean errors;

        ActiveConnectionInfo(Connection currentConnection, LocalXAResource xaResource) {
            this.currentConnection = currentConnection;
            this.xaResource = xaResource;
        }

        public boolean isErrors() {
            return errors;
        }

        public void setErrors(boolean errors) {
            this.errors = errors;
        }

        int resourceLockCount = 0;

        public String toString() {
            // TranId is the identity hash of this info object, not a transaction manager
            // identifier.
            return "Connection=" + currentConnection.hashCode() +
                    ", TranId=" + this.hashCode() +
                    ", Thread Id=" + Thread.currentThread().hashCode();
        }
    }

    public int getInUseConnectionCount() {
        return delegatePool.getInUseConnectionCount();
    }

    public int getFreeConnectionCount() {
        return delegatePool.getFreeConnectionCount();
    }
}
