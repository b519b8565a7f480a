/*
 * Lets a JTA transaction manager drive one pooled connection through the XA contract. Start,
 * commit and rollback go to the managed pool together with the connection, and a ResourceException
 * from the pool comes back as an XAException. The other calls do nothing or give fixed answers:
 * end and forget are empty, prepare always votes XA_OK, recover reports no transactions, and no
 * timeout is kept.
 */
package com.cyrilin.component.server.jdbc;

import java.sql.Connection;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource enlisted for a pooled local connection: the transaction manager's start, commit
 * and rollback are handed to the managed pool for that connection.
 */
public class LocalXAResource implements XAResource {

    private final Connection con;
    private final ManagedConnectionPool pool;

    public LocalXAResource(Connection con, ManagedConnectionPool pool) {
        this.con = con;
        this.pool = pool;
    }

    public void start(Xid xid, int flags) throws XAException {
        try {
            pool.startTransaction(con);
        } catch (ResourceException e) {
            throw xaException(e);
        }
    }

    public void end(Xid xid, int flags) {
    }

    public int prepare(Xid xid) {
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        try {
            pool.commitManagedConnection(con);
        } catch (ResourceException e) {
            throw xaException(e);
        }
    }

    public void rollback(Xid xid) throws XAException {
        try {
            pool.rollbackManagedConnection(con);
        } catch (ResourceException e) {
            throw xaException(e);
        }
    }

    public void forget(Xid xid) {
    }

    public Xid[] recover(int flag) {
        return new Xid[0];
    }

    public boolean isSameRM(XAResource xares) {
        // Only identity counts, so every connection's resource is a separate resource manager,
        // even when two connections come from the same pool.
        return xares == this;
    }

    public int getTransactionTimeout() {
        return 0;
    }

    public boolean setTransactionTimeout(int seconds) {
        return false;
    }

    private static XAException xaException(ResourceException cause) {
        XAException e = new XAException(cause.getMessage());
        // XAER_RMERR tells the manager that the resource itself failed; initCause keeps the pool's
        // exception and its stack.
        e.errorCode = XAException.XAER_RMERR;
        e.initCause(cause);
        return e;
    }
}
