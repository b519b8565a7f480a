package com.cyrilin.component.server.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tplus.transform.util.sql.connection.ConnectionPoolStatus;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

public class JDBCDriverConnectionPoolTest {

    private JDBCDriverConnectionPool pool(String name, boolean autoCommit, String properties) throws Exception {
        JDBCDriverConnectionPool pool = new JDBCDriverConnectionPool(getClass().getClassLoader());
        pool.init(DbXml.read(DbXml.h2(name, autoCommit, properties)));
        return pool;
    }

    @Test
    public void handsOutAndTakesBackConnections() throws Exception {
        JDBCDriverConnectionPool pool = pool("handout", true,
                "<property name='maxSize' value='2'/><property name='maxWaitMillis' value='100'/><property name='dialect' value='H2'/>");
        assertEquals(ConnectionPoolStatus.RUNNING, pool.getStatus());
        assertEquals("H2", pool.getDialect());
        Connection first = pool.getConnection();
        Connection second = pool.getConnection();
        assertNotSame(first, second);
        assertTrue(first.getAutoCommit());
        SQLException timeout = assertThrows(SQLException.class, pool::getConnection);
        assertTrue(timeout.getMessage(), timeout.getMessage().startsWith("Timeout waiting for idle object"));

        pool.releaseConnection(second);
        assertEquals(1, pool.getFreeConnectionCount());
        assertSame(second, pool.getConnection());
        assertEquals(2, pool.getInUseConnectionCount());
        pool.close();
    }
}
