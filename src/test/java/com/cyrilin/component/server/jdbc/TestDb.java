package com.cyrilin.component.server.jdbc;

import com.tplus.transform.util.sql.connection.ConnectionInfo;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Writes a db.xml for the tests, reads it back the way the library's callers do, and works a table t(id). */
final class TestDb {

    private TestDb() {
    }

    /** A connection to an H2 in-memory database of the given name, with property elements inside. */
    static String h2(String name, boolean autoCommit, String properties) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database while the JVM runs, so its data outlives
        // its connections and another session can open it by name.
        return "<connection name='" + name + "' driver='org.h2.Driver' url='jdbc:h2:mem:" + name
                + ";DB_CLOSE_DELAY=-1' user='sa' password='' auto-commit='" + autoCommit + "'>" + properties + "</connection>";
    }

    static File write(String connections) throws Exception {
        File file = File.createTempFile("db-", ".xml");
        // Temp files stay until the JVM exits.
        file.deleteOnExit();
        Files.writeString(file.toPath(), "<connections>" + connections + "</connections>");
        return file;
    }

    /** Reads the default connection of a db.xml holding the given connections. */
    static ConnectionInfo read(String connections) throws Exception {
        // Read through db.xml as callers do; db.datasource is not touched, so the first connection
        // is taken unless it is set.
        System.setProperty("db.xml", write(connections).getPath());
        try {
            return AbstractJDBCDriverConnectionPool.getDefaultConnectionInfo();
        } finally {
            // Cleared so a later read does not pick up this file.
            System.clearProperty("db.xml");
        }
    }

    static void insert(Connection con, int id) throws SQLException {
        try (PreparedStatement statement = con.prepareStatement("insert into t(id) values (?)")) {
            statement.setInt(1, id);
            statement.executeUpdate();
        }
    }

    static List<Integer> ids(Connection con) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        // Ordered by id so the result can be compared with a list directly.
        try (ResultSet rows = con.createStatement().executeQuery("select id from t order by id")) {
            while (rows.next()) {
                ids.add(rows.getInt(1));
            }
        }
        return ids;
    }
}
