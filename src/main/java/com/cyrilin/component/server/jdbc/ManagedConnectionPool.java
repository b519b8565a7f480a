package com.cyrilin.component.server.jdbc;

import com.tplus.transform.util.sql.connection.ConnectionPool;

import java.sql.Connection;

/**
 * A connection pool whose connections take part in transactions driven by a transaction manager
 * through an enlisted {@link LocalXAResource}.
 */
public interface ManagedConnectionPool extends ConnectionPool {

    /**
     * Called from LocalXAResource.start; commitManagedConnection and rollbackManagedConnection end
     * what it begins.
     */
    void startTransaction(Connection con) throws ResourceException;

    void commitManagedConnection(Connection con) throws ResourceException;

    void rollbackManagedConnection(Connection con) throws ResourceException;
}
