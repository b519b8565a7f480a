package com.cyrilin.component.server.jdbc;

import javax.transaction.TransactionManager;

/**
 * Implemented by pools that need the caller to hand in the JTA transaction manager.
 */
public interface RequiresTransactionManager {

    /**
     * ManagedJDBCDriverConnectionPool.getConnection fails with "Transaction manager not set" until
     * this is called.
     */
    void setTransactionManager(TransactionManager tm);
}
