/*
 * Exercises the plain driver pool against H2 in-memory databases, built from db.xml snippets that
 * TestDb writes and reads back. The tests cover choosing the connection through system properties,
 * lending and taking back connections up to maxSize with a bounded wait, throwing away corrupted
 * connections, commit and rollback, close waiting for borrowed connections, the idle purge, the
 * initialSize cap and the default isolation property. Each test builds its pools through the
 * helper and uses its own database name, so rows from other tests never show up. DB_CLOSE_DELAY=-1
 * keeps those databases alive for the whole JVM.
 */
package com.cyrilin.component.server.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tplus.transform.util.sql.connection.ConnectionInfo;
import com.tplus.transform.util.sql.connection.ConnectionPoolStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import org.junit.Test;

public class JDBCDriverConnectionPoolTest {

    /**
     * The test's class loader goes to the pool so that loadDriver finds org.h2.Driver through it.
     * TestDb.read sets db.xml only while it reads, so init gets settings already parsed.
     */
    private JDBCDriverConnectionPool pool(String name, boolean autoCommit, String properties) throws Exception {
        JDBCDriverConnectionPool pool = new JDBCDriverConnectionPool(getClass().getClassLoader());
        pool.init(TestDb.read(TestDb.h2(name, autoCommit, properties)));
        return pool;
    }

    @Test
    public void readsTheNamedOrTheDefaultConnection() throws Exception {
        File file = TestDb.write(TestDb.h2("first", true, "") + TestDb.h2("second", false, "<property name='maxSize' value='3'/>"));
        try {
            System.setProperty("db.xml", file.getPath());
            // A data source name made only of a space still gives the first connection in the
            // file, as the assertion shows. A blank name therefore acts like an unset one.
            System.setProperty("db.datasource", " ");
            assertEquals("first", AbstractJDBCDriverConnectionPool.getDefaultConnectionInfo().getName());

            System.setProperty("db.datasource", "second");
            ConnectionInfo second = AbstractJDBCDriverConnectionPool.getDefaultConnectionInfo();
            assertEquals("second", second.getName());
            // The property text '3' comes back as the int 3. The second connection has
            // auto-commit='false', unlike the first.
            assertEquals(3, second.getIntProperty("maxSize", -1));
            assertFalse(second.isAutoCommit());

            // This points db.xml at a file beside the temporary one that does not exist. The
            // lookup then fails with an IllegalArgumentException whose message starts with "File
            // not found".
            System.setProperty("db.xml", new File(file.getParentFile(), "missing-db.xml").getPath());
            Exception missing = assertThrows(IllegalArgumentException.class, AbstractJDBCDriverConnectionPool::getDefaultConnectionInfo);
            assertTrue(missing.getMessage().startsWith("File not found"));
        } finally {
            // Both properties are cleared so they cannot reach other tests, which rely on
            // TestDb.read setting db.xml only for the length of one read.
            System.clearProperty("db.xml");
            System.clearProperty("db.datasource");
        }
    }

    @Test
    public void handsOutAndTakesBackConnections() throws Exception {
        JDBCDriverConnectionPool pool = pool("handout", true,
                "<property name='maxSize' value='2'/><property name='maxWaitMillis' value='100'/><property name='dialect' value='H2'/>");
        assertEquals(ConnectionPoolStatus.RUNNING, pool.getStatus());
        assertEquals("H2", pool.getDialect());
        // With maxSize 2 these two borrows fill the pool. A third borrow waits maxWaitMillis, 100
        // ms, and then fails with the timeout message checked below.
        Connection first = pool.getConnection();
        Connection second = pool.getConnection();
        assertNotSame(first, second);
        assertTrue(first.getAutoCommit());
        SQLException timeout = assertThrows(SQLException.class, pool::getConnection);
        assertTrue(timeout.getMessage(), timeout.getMessage().startsWith("Timeout waiting for idle object"));

        // The returned connection goes to the free list, so the free count is 1. The next borrow
        // hands back that same object, and 2 connections are in use again.
        pool.releaseConnection(second);
        assertEquals(1, pool.getFreeConnectionCount());
        assertSame(second, pool.getConnection());
        assertEquals(2, pool.getInUseConnectionCount());

        // The pool is serialized while connections are out. The copy is read without its class
        // loader, yet it still opens a working connection.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(pool);
        }
        JDBCDriverConnectionPool copy = (JDBCDriverConnectionPool) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertFalse(copy.getConnection().isClosed());
        copy.close();
        pool.close();
    }

    @Test
    public void discardsACorruptedConnection() throws Exception {
        JDBCDriverConnectionPool pool = pool("corrupted", true, "<property name='maxSize' value='1'/><property name='maxWaitMillis' value='5000'/>");
        Connection con = pool.getConnection();
        // A release flagged as corrupted closes the connection and counts it neither in use nor
        // free. The next borrow must therefore open a new connection.
        pool.releaseConnection(con, true);
        assertTrue(con.isClosed());
        assertEquals(0, pool.getInUseConnectionCount());
        assertEquals(0, pool.getFreeConnectionCount());

        Connection next = pool.getConnection();
        assertNotSame(con, next);
        assertFalse(next.isClosed());

        // A caller waiting on the full pool connects in the slot that a corrupted release frees.
        Thread release = new Thread(() -> {
            try {
                // The 200 ms pause lets the main thread block in getConnection on the full pool,
                // whose maxSize is 1, before the corrupted release frees the slot. maxWaitMillis,
                // 5000, limits how long that wait may last.
                Thread.sleep(200);
                pool.releaseConnection(next, true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        release.start();
        assertFalse(pool.getConnection().isClosed());
        release.join();
        pool.close();
    }

    @Test
    public void commitsAndRollsBack() throws Exception {
        JDBCDriverConnectionPool pool = pool("commit", false, "");
        Connection con = pool.getConnection();
        con.createStatement().execute("create table t(id int)");
        TestDb.insert(con, 1);
        // Auto-commit is off here, so the rollback removes row 1 and the commit keeps row 2. A
        // second borrowed connection then sees only [2].
        pool.rollback(con);
        TestDb.insert(con, 2);
        pool.commit(con);

        assertEquals(Collections.singletonList(2), TestDb.ids(pool.getConnection()));
        pool.close();
    }

    /**
     * The timeout makes the test fail instead of hanging if close never returns.
     */
    @Test(timeout = 10000)
    public void closeWaitsForConnectionsInUse() throws Exception {
        JDBCDriverConnectionPool pool = pool("close", true, "");
        Connection con = pool.getConnection();
        Thread closer = new Thread(() -> {
            try {
                pool.close(5000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        closer.start();
        // The loop polls until the closer thread has set the status to CLOSING. The checks below
        // then run while close is still waiting.
        while (pool.getStatus() != ConnectionPoolStatus.CLOSING) {
            Thread.sleep(10);
        }
        // New borrows are refused while the pool is CLOSING. Yet 200 ms later the pool is still
        // CLOSING and the borrowed connection is open: close(5000) waits for it instead of closing
        // it at once.
        assertThrows(SQLException.class, pool::getConnection);
        Thread.sleep(200);
        assertEquals(ConnectionPoolStatus.CLOSING, pool.getStatus());
        assertFalse(con.isClosed());

        // Handing back the last borrowed connection lets close finish. The status becomes CLOSED,
        // the connection is closed, and a later borrow fails with a message that contains
        // "closed".
        pool.releaseConnection(con);
        closer.join();
        assertEquals(ConnectionPoolStatus.CLOSED, pool.getStatus());
        assertTrue(con.isClosed());
        SQLException closed = assertThrows(SQLException.class, pool::getConnection);
        assertTrue(closed.getMessage(), closed.getMessage().contains("closed"));
    }

    @Test
    public void purgesIdleConnections() throws Exception {
        // The 1100 ms sleep is enough for the released connection to count as idle beyond an
        // inactivity-timeout of 1. By the time the next borrow returns, that connection is closed
        // and a different one is handed out.
        JDBCDriverConnectionPool pool = pool("idle", true, "<property name='inactivity-timeout' value='1'/>");
        Connection con = pool.getConnection();
        pool.releaseConnection(con);
        Thread.sleep(1100);

        Connection next = pool.getConnection();
        assertTrue(con.isClosed());
        assertNotSame(con, next);
        pool.close();
    }

    @Test
    public void initialSizeIsCappedByMaxSize() throws Exception {
        // Asking for 5 initial connections with a maxSize of 2 opens only 2 at init, and both are
        // free.
        JDBCDriverConnectionPool pool = pool("initial", true, "<property name='initialSize' value='5'/><property name='maxSize' value='2'/>");
        assertEquals(2, pool.getFreeConnectionCount());
        pool.close();
    }

    @Test
    public void appliesANumericDefaultIsolationOnly() throws Exception {
        String isolation = "<property name='defaultTransactionIsolation' value='%s'/>";
        // String.format writes the int value of the JDBC constant into the XML, and the connection
        // then reports that isolation level.
        JDBCDriverConnectionPool serializable = pool("isolation", true, String.format(isolation, Connection.TRANSACTION_SERIALIZABLE));
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, serializable.getConnection().getTransactionIsolation());
        serializable.close();

        // A level given by name is not applied and init does not fail. The connection keeps
        // READ_COMMITTED, the level this test expects from H2.
        JDBCDriverConnectionPool invalid = pool("isolation", true, String.format(isolation, "serializable"));
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, invalid.getConnection().getTransactionIsolation());
        invalid.close();
    }
}
