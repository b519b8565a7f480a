/*
 * Every database step runs inside a transaction begun on the manager. The pool gets the manager
 * before init, and each borrowed connection is released before commit or rollback, so the manager
 * ends the work done on it. The table is created and committed first; then one insert is committed
 * and one rolled back. A final query reads back in its own transaction, so the rolled-back text
 * should not be printed.
 */
package com.cyrilin.component.server.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.transaction.TransactionManager;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;

/**
 * The README's example: a managed pool under a JTA transaction manager commits one insert and rolls
 * back another, then prints the rows left. Run with -Ddb.xml=example/db.xml.
 */
public class ManagedPoolExample {

    public static void main(String[] args) throws Exception {
        TransactionManager tm = new TransactionManagerImpl();
        ManagedJDBCDriverConnectionPool pool = new ManagedJDBCDriverConnectionPool();
        pool.setTransactionManager(tm);
        // The connection settings come from the file named by -Ddb.xml, the first connection or
        // the one that db.datasource names.
        pool.init(AbstractJDBCDriverConnectionPool.getDefaultConnectionInfo());

        tm.begin();
        Connection con = pool.getConnection();
        con.createStatement().execute("create table greeting(text varchar(40))");
        pool.releaseConnection(con);
        tm.commit();

        insert(pool, tm, "committed", true);
        insert(pool, tm, "rolled back", false);

        tm.begin();
        con = pool.getConnection();
        try (ResultSet rows = con.createStatement().executeQuery("select text from greeting")) {
            while (rows.next()) {
                System.out.println(rows.getString(1));
            }
        }
        pool.releaseConnection(con);
        tm.commit();
        pool.close();
    }

    private static void insert(ManagedJDBCDriverConnectionPool pool, TransactionManager tm, String text, boolean commit) throws Exception {
        tm.begin();
        Connection con = pool.getConnection();
        try (PreparedStatement insert = con.prepareStatement("insert into greeting(text) values (?)")) {
            insert.setString(1, text);
            insert.executeUpdate();
        }
        pool.releaseConnection(con);
        if (commit) {
            tm.commit();
        } else {
            tm.rollback();
        }
    }
}
