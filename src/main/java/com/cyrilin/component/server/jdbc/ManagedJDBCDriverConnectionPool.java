/*
 * Gives the inherited managed-pool behaviour a JDBCDriverConnectionPool as delegate, built from
 * the class loader given to the constructor. setTransactionManager must be called before
 * connections are used, or each call fails.
 */
package com.cyrilin.component.server.jdbc;

import com.tplus.transform.util.sql.connection.ConnectionInfo;

import javax.naming.NamingException;
import javax.transaction.TransactionManager;

/**
 * Managed version of the JDBCDriverConnectionPool
 * with externally managed transactions (transaction manager).
 */
public class ManagedJDBCDriverConnectionPool extends AbstractManagedConnectionPool
        implements ManagedConnectionPool, RequiresTransactionManager {

    private TransactionManager tm;

    public ManagedJDBCDriverConnectionPool() {
        // The no-arg form passes this class's own loader on to the delegate's constructor.
        this(ManagedJDBCDriverConnectionPool.class.getClassLoader());
    }

    public ManagedJDBCDriverConnectionPool(ClassLoader loader) {
        super(createConnectionPool(loader));

    }

    private static JDBCDriverConnectionPool createConnectionPool(ClassLoader loader) {
        return new JDBCDriverConnectionPool(loader);
    }

    public void setTransactionManager(TransactionManager tm) {
        this.tm = tm;
    }

    /**
     * Get the transaction manager; fails if none has been set
     */
    protected TransactionManager getTransactionManager() throws NamingException {
        // Callers of getConnection see this failure as an SQLException.
        if (tm == null) {
            throw new NamingException("Transaction manager not set");
        }
        return tm;
    }

    public ConnectionInfo getConnectionInfo() {
        return getJDBCDriverPool().getConnectionInfo();
    }

    public int getConnectionCount() {
        return getJDBCDriverPool().getConnectionCount();
    }

    private JDBCDriverConnectionPool getJDBCDriverPool() {
        // Throws ClassCastException if setDelegatePool has replaced the delegate with another pool
        // type.
        return (JDBCDriverConnectionPool) getDelegatePool();
    }

    public String getDialect() {
        return getDelegatePool().getDialect();
    }
}
