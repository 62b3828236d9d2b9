/*
 * Opens an embedded HSQLDB file database read-only as the SA user, with lock-file handling turned
 * off, for the connection classes that read HSQLDB stores.
 */
package com.cylanor.warrant.importer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hsqldb.jdbc.JDBCDriver;

final class HsqldbConnections {
    private HsqldbConnections() {
    }

    static Connection readOnly(final Path databaseFile) throws SQLException {
        final Properties credentials = new Properties();
        credentials.setProperty("user", "SA");
        credentials.setProperty("password", "");
        final Connection connection = new JDBCDriver().connect(
                "jdbc:hsqldb:file:" + databaseFile + ";readonly=true;hsqldb.lock_file=false",
                credentials);
        // Driver.connect returns null for a URL it does not accept, so that case is turned into an
        // SQLException.
        if (connection == null) {
            throw new SQLException("HSQLDB driver rejected " + databaseFile);
        }
        return connection;
    }
}
