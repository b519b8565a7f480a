/*
 * Wraps a DataSourceConnectionPool in the inherited managed-pool logic, which gives each JTA
 * transaction one enlisted connection and returns it to the delegate when the transaction
 * completes. A transaction manager must be set through setTransactionManager before any connection
 * is taken, released, committed or rolled back. Connection info, counts and dialect are read
 * straight from the delegate.
 */
package com.cyrilin.component.server.jdbc;

import com.tplus.transform.util.sql.connection.ConnectionInfo;
import com.tplus.transform.util.sql.connection.DataSourceConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.transaction.TransactionManager;

/**
 * Managed version of the DataSourceConnectionPool
 * with externally managed transactions (transaction manager).
 */
public class ManagedDataSourceConnectionPoolTM
        extends AbstractManagedConnectionPool
        implements ManagedConnectionPool, RequiresTransactionManager {

    /**
     * Null until setTransactionManager is called, and read on every get, release, commit and
     * rollback.
     */
    private TransactionManager tm;

    public ManagedDataSourceConnectionPoolTM() {
        this(ManagedDataSourceConnectionPoolTM.class.getClassLoader());
    }

    public ManagedDataSourceConnectionPoolTM(ClassLoader loader) {
        super(createConnectionPool(loader));
    }

    private static DataSourceConnectionPool createConnectionPool(ClassLoader loader) {
        DataSourceConnectionPool dataSourceConnectionPool = new DataSourceConnectionPool();

        // The delegate is built with container-managed transaction off. Commits and rollbacks for
        // transactional work reach it through commitManagedConnection and
        // rollbackManagedConnection.
        dataSourceConnectionPool.setContainerManagedTransaction(false);

        return dataSourceConnectionPool;
    }

    public void setTransactionManager(TransactionManager tm) {
        this.tm = tm;
    }

    /**
     * Get the transaction manager; fails if none has been set
     */
    protected TransactionManager getTransactionManager() throws NamingException {
        // The NamingException reaches callers of getConnection and releaseConnection as an
        // SQLException, because the inherited methods wrap non-SQL exceptions.
        if (tm == null) {
            throw new NamingException("Transaction manager not set");
        }
        return tm;
    }

    public ConnectionInfo getConnectionInfo() {
        return getDataSourcePool().getConnectionInfo();
    }

    public int getConnectionCount() {
        return getDataSourcePool().getConnectionCount();
    }

    private DataSourceConnectionPool getDataSourcePool() {
        // The cast holds only while the delegate is still the pool built by the constructor;
        // another pool passed to setDelegatePool makes this throw ClassCastException.
        return (DataSourceConnectionPool) getDelegatePool();
    }

    public String getDialect() {
        return getDelegatePool().getDialect();
    }

    /**
     * Get a connection from the pool
     */
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        // Same result as the inherited getConnection: the transaction's shared connection inside
        // JTA, a plain pooled one outside.
        return getConnectionImpl();
    }

    /**
     * Release a connection
     */
    public void releaseConnection(java.sql.Connection con) throws java.sql.SQLException {
        releaseConnection(con, false);
    }

    /**
     * Release a connection
     */
    public void releaseConnection(java.sql.Connection con, boolean corrupted) throws java.sql.SQLException {
        releaseConnectionImpl(con, corrupted);
    }

}
