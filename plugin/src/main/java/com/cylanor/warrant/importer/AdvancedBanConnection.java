/*
 * Opens a JDBC connection to the source plugin's punishment store, choosing the backend from the
 * UseMySQL flag in its config.yml. When the flag is true, address and credentials come from a
 * separate MySQL.yml; otherwise the embedded HSQLDB files under data/storage are opened read-only
 * through HsqldbConnections.
 */
package com.cylanor.warrant.importer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.configuration.file.YamlConfiguration;

/** Connects to AdvancedBan's configured HSQLDB or MySQL store. */
public final class AdvancedBanConnection {
    private AdvancedBanConnection() {
    }

    public static Connection open(final File advancedBanFolder) throws SQLException {
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(advancedBanFolder, "config.yml"));
        // An absent UseMySQL key reads as false, so HSQLDB is the default backend.
        return config.getBoolean("UseMySQL", false) ? openMysql(advancedBanFolder) : openHsqldb(advancedBanFolder);
    }

    static String mysqlUrl(final YamlConfiguration settings) {
        return "jdbc:mysql://" + settings.getString("MySQL.IP", "localhost")
                + ":" + settings.getInt("MySQL.Port", 3306)
                + "/" + settings.getString("MySQL.DB-Name", "")
                + "?" + settings.getString(
                        "MySQL.Properties",
                        "useSSL=false&useUnicode=true&characterEncoding=utf8"
                );
    }

    private static Connection openHsqldb(final File advancedBanFolder) throws SQLException {
        return HsqldbConnections.readOnly(new File(advancedBanFolder, "data/storage").toPath());
    }

    private static Connection openMysql(final File advancedBanFolder) throws SQLException {
        final YamlConfiguration settings = YamlConfiguration.loadConfiguration(new File(advancedBanFolder, "MySQL.yml"));
        return DriverManager.getConnection(
                mysqlUrl(settings),
                settings.getString("MySQL.Username"),
                settings.getString("MySQL.Password")
        );
    }
}
