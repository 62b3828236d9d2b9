/*
 * Chooses how to open the source's punishment database from rdms-vendor and auth-details in
 * sql.yml. HSQLDB, or a remote vendor still using either default credential, opens the bundled
 * HSQLDB file read-only. MySQL, MariaDB, Postgres and Cockroach otherwise connect through
 * DriverManager, and any other vendor is rejected.
 */
package com.cylanor.warrant.importer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;

/** Reads LibertyBans' configured vendor. Default credentials are treated as an unconfigured remote setup. */
public final class LibertyBansConnection {
    private static final String DEFAULT_USER = "defaultuser";
    private static final String DEFAULT_PASSWORD = "defaultpass";

    private LibertyBansConnection() {
    }

    public static Connection open(final File libertyBansFolder) throws SQLException {
        final YamlConfiguration sql = YamlConfiguration.loadConfiguration(new File(libertyBansFolder, "sql.yml"));
        final String vendor = sql.getString("rdms-vendor", "HSQLDB").toUpperCase(Locale.ROOT);
        final String user = sql.getString("auth-details.user", DEFAULT_USER);
        final String password = sql.getString("auth-details.password", DEFAULT_PASSWORD);
        // Either default value on its own marks the setup as unconfigured.
        final boolean unconfiguredRemote = user.equals(DEFAULT_USER) || password.equals(DEFAULT_PASSWORD);
        // The vendor is checked before the fallback, so an unsupported vendor throws even when the
        // credentials are defaults.
        final String scheme = switch (vendor) {
            case "HSQLDB" -> "";
            case "MYSQL", "MARIADB" -> "mysql";
            case "POSTGRES", "COCKROACH" -> "postgresql";
            default -> throw new SQLException("LibertyBans " + vendor + " databases are not supported");
        };
        if (scheme.isEmpty() || unconfiguredRemote) {
            return HsqldbConnections.readOnly(
                    new File(libertyBansFolder, "internal/hypersql/punishments-database").toPath());
        }

        final String url = "jdbc:" + scheme
                + "://" + sql.getString("auth-details.host", "localhost")
                + ':' + sql.getInt("auth-details.port", 3306)
                + '/' + sql.getString("auth-details.database", "bans");
        return DriverManager.getConnection(url, user, password);
    }
}
