/*
 * Opens a JDBC connection to the database that LiteBans' config.yml names and pairs it with its
 * table prefix and a cleanup step. H2 files are opened through LegacyH2, whose cleanup the record
 * keeps. MySQL, MariaDB and PostgreSQL go through DriverManager with a no-op cleanup. close shuts
 * the connection first and runs cleanup in a finally block, so cleanup runs even when closing the
 * connection throws.
 */
package com.cylanor.warrant.importer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Open LiteBans connection plus resources that must outlive it.
 */
public record LiteBansDatabase(Connection connection, String tablePrefix, Closeable cleanup)
		implements AutoCloseable {
	private static final String DEFAULT_PREFIX = "litebans_";
	private static final String H2_FILE = "litebans.mv.db";

	public LiteBansDatabase(final Connection connection, final String tablePrefix) {
		this(connection, tablePrefix, () -> {
		});
	}

	public static LiteBansDatabase open(final File liteBansFolder, final LegacyH2 legacyH2)
			throws IOException, SQLException {
		var config = YamlConfiguration.loadConfiguration(new File(liteBansFolder, "config.yml"));
		// The Locale.ROOT lowercasing lets values like "MySQL" or "H2" match the cases below.
		var driver = config.getString("sql.driver", "H2").toLowerCase(Locale.ROOT);
		var prefix = config.getString("sql.table_prefix", DEFAULT_PREFIX);
		// LiteBansReader puts the prefix into SQL unquoted, so only word characters are allowed;
		// an empty prefix passes.
		if (!prefix.matches("\\w*"))
			throw new SQLException("LiteBans table_prefix contains unsupported characters");
		var username = config.getString("sql.username", "");
		var password = config.getString("sql.password", "");

		if (driver.equals("h2")) {
			var opened = legacyH2.open(new File(liteBansFolder, H2_FILE).toPath(), username, password);
			return new LiteBansDatabase(opened.connection(), prefix, opened.cleanup());
		}

		var scheme = switch (driver) {
			// MariaDB is reached through the mysql URL scheme.
			case "mysql", "mariadb" -> "mysql";
			case "postgresql" -> "postgresql";
			default -> throw new SQLException("LiteBans " + driver + " databases are not supported");
		};
		var url = "jdbc:" + scheme + "://" + config.getString("sql.address", "localhost")
				+ "/" + config.getString("sql.database", "litebans");
		return new LiteBansDatabase(DriverManager.getConnection(url, username, password), prefix);
	}

	@Override
	public void close() throws SQLException, IOException {
		try {
			this.connection.close();
		} finally {
			this.cleanup.close();
		}
	}
}
