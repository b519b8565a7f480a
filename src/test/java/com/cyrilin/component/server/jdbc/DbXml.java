package com.cyrilin.component.server.jdbc;

import com.tplus.transform.util.sql.connection.ConnectionInfo;

import java.io.File;
import java.nio.file.Files;

/** Writes a db.xml for the tests and reads it back the way the library's callers do. */
final class DbXml {

    private DbXml() {
    }

    /** A connection to an H2 in-memory database of the given name, with property elements inside. */
    static String h2(String name, boolean autoCommit, String properties) {
        return "<connection name='" + name + "' driver='org.h2.Driver' url='jdbc:h2:mem:" + name
                + ";DB_CLOSE_DELAY=-1' user='sa' password='' auto-commit='" + autoCommit + "'>" + properties + "</connection>";
    }

    static File write(String connections) throws Exception {
        File file = File.createTempFile("db-", ".xml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "<connections>" + connections + "</connections>");
        return file;
    }

    /** Reads the default connection of a db.xml holding the given connections. */
    static ConnectionInfo read(String connections) throws Exception {
        System.setProperty("db.xml", write(connections).getPath());
        try {
            return AbstractJDBCDriverConnectionPool.getDefaultConnectionInfo();
        } finally {
            System.clearProperty("db.xml");
        }
    }
}
