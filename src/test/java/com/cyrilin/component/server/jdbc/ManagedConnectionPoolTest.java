/*
 * Runs both managed pools under a Geronimo transaction manager on H2. Inside one transaction every
 * borrow gets the same connection, and the manager's commit or rollback ends the work on it.
 * committedIds opens a separate H2 session to show what was really committed. The data-source pool
 * finds its H2 data source through an in-memory JNDI context. A last test covers the error when no
 * manager is set and the commit on release outside a transaction.
 */
package com.cyrilin.component.server.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class ManagedConnectionPoolTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own manager and
     * no transaction spans two tests.
     */
    private final TransactionManager tm;

    public ManagedConnectionPoolTest() throws Exception {
        tm = new TransactionManagerImpl();
    }

    @BeforeClass
    public static void memoryJndi() {
        // A shared in-memory JNDI context lets the pool's own InitialContext see the data source
        // that a test binds through another InitialContext.
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
    }

    /** Inserts a row in a transaction that gets the connection twice, and lets the manager end it. */
    private Connection transaction(AbstractManagedConnectionPool pool, int id, boolean commit) throws Exception {
        tm.begin();
        Connection con = pool.getConnection();
        // The second borrow in the same transaction returns the same connection. Two releases
        // match the two borrows, and both come before the manager ends the transaction.
        assertSame(con, pool.getConnection());
        TestDb.insert(con, id);
        pool.releaseConnection(con);
        pool.releaseConnection(con);
        if (commit) {
            tm.commit();
        } else {
            tm.rollback();
        }
        return con;
    }

    private void createTable(AbstractManagedConnectionPool pool) throws Exception {
        Connection con = pool.getConnection();
        con.createStatement().execute("create table t(id int)");
        pool.releaseConnection(con);
    }

    /** The rows that another session sees. */
    private static List<Integer> committedIds(String database) throws SQLException {
        // Being another session on the same named database, this connection sees only committed
        // rows. DB_CLOSE_DELAY=-1 keeps the database alive between connections.
        try (Connection other = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", "sa", "")) {
            return TestDb.ids(other);
        }
    }

    @Test
    public void jdbcDriverPoolSharesOneConnectionPerTransaction() throws Exception {
        ManagedJDBCDriverConnectionPool pool = new ManagedJDBCDriverConnectionPool();
        pool.setTransactionManager(tm);
        pool.init(TestDb.read(TestDb.h2("managed", false, "")));
        createTable(pool);

        Connection committed = transaction(pool, 1, true);
        // After a commit the connection stays open and goes back to the free list, so the free
        // count is 1. After a rollback the connection is closed instead.
        assertFalse(committed.isClosed());
        assertEquals(1, pool.getFreeConnectionCount());
        Connection rolledBack = transaction(pool, 2, false);
        assertTrue(rolledBack.isClosed());
        // The manager rolls back from a thread the transaction is not associated with, as on a timeout.
        tm.begin();
        Connection timedOut = pool.getConnection();
        TestDb.insert(timedOut, 3);
        pool.releaseConnection(timedOut);
        // suspend detaches the transaction from this thread, so the rollback runs on a transaction
        // with no thread. The pool still closes the connection, counts it neither free nor in use,
        // and only row 1 stays in the table.
        tm.suspend().rollback();
        assertTrue(timedOut.isClosed());
        assertEquals(0, pool.getFreeConnectionCount());
        assertEquals(0, pool.getInUseConnectionCount());
        assertEquals(Collections.singletonList(1), committedIds("managed"));
        pool.close();
    }

    @Test
    public void dataSourcePoolSharesOneConnectionPerTransaction() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:datasource;DB_CLOSE_DELAY=-1");
        dataSource.setUser("sa");
        // The H2 data source is bound under the name that the connection's url holds, because the
        // pool looks it up there.
        new InitialContext().rebind("managedDataSource", dataSource);
        ManagedDataSourceConnectionPoolTM pool = new ManagedDataSourceConnectionPoolTM();
        pool.setTransactionManager(tm);
        pool.init(TestDb.read("<connection name='ds' url='managedDataSource' auto-commit='false'/>"));
        createTable(pool);

        transaction(pool, 1, true);
        transaction(pool, 2, false);
        // The data-source pool closes each connection on release, so none is still in use after
        // both transactions.
        assertEquals(0, pool.getConnectionCount());
        assertEquals(Collections.singletonList(1), TestDb.ids(pool.getConnection()));
        pool.close();
    }

    @Test
    public void needsATransactionManagerAndCommitsOnReleaseOutsideATransaction() throws Exception {
        ManagedJDBCDriverConnectionPool pool = new ManagedJDBCDriverConnectionPool();
        pool.init(TestDb.read(TestDb.h2("unmanaged", false, "")));
        // init succeeds without a manager. Only getConnection fails, with exactly this message.
        SQLException notSet = assertThrows(SQLException.class, pool::getConnection);
        assertEquals("Transaction manager not set", notSet.getMessage());

        pool.setTransactionManager(tm);
        createTable(pool);
        Connection con = pool.getConnection();
        TestDb.insert(con, 1);
        // With no transaction active, release commits even though auto-commit is off, so the other
        // session sees row 1.
        pool.releaseConnection(con);
        assertEquals(Collections.singletonList(1), committedIds("unmanaged"));

        // A failed enlist and a failed commit on release still hand the connection back.
        tm.begin();
        tm.setRollbackOnly();
        // Because the transaction is marked rollback-only, enlisting fails and getConnection
        // throws. The in-use count afterwards shows the connection was not kept.
        assertThrows(SQLException.class, pool::getConnection);
        tm.rollback();
        assertEquals(0, pool.getInUseConnectionCount());
        Connection broken = pool.getConnection();
        broken.close();
        // Closing the connection beforehand makes the commit on release fail. The SQLException
        // reaches the caller, yet the in-use count still drops to 0.
        assertThrows(SQLException.class, () -> pool.releaseConnection(broken, true));
        assertEquals(0, pool.getInUseConnectionCount());
        pool.close();
    }
}
