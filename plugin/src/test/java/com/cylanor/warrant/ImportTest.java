/*
 * Tests /punish import against data written in each source's own layout, in file stores on the
 * server folder or in remote databases reached through the warrant.db.host and warrant.db.name
 * properties. Each source test fills its tables with the same five cases: an active ban, a revoked
 * mute, an expired ban, one row that is skipped and one that fails. It then starts the server and
 * expects the same report from expect. Vanilla and Essentials data are written as JSON and YAML
 * files instead. NOW is read once, so every row's times are offsets from the same instant.
 */
package com.cylanor.warrant;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** {@code /punish import} from each source and store, on data written in that store's own layout. */
final class ImportTest extends ServerTest {
    private static final String HOST = System.getProperty("warrant.db.host", "127.0.0.1");
    private static final String DB = System.getProperty("warrant.db.name", "warrant_test");
    /**
     * Millisecond sources use it as is; LibertyBans rows divide it by 1000 for seconds.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final String ADVANCEDBAN = "id INT PRIMARY KEY, name VARCHAR(16), uuid VARCHAR(35),"
            + " reason VARCHAR(100), operator VARCHAR(16), punishmentType VARCHAR(16), start BIGINT, end BIGINT";
    private static final String LITEBANS = """
            id BIGINT, uuid VARCHAR(36), ip VARCHAR(45), reason VARCHAR(2048), banned_by_uuid VARCHAR(36),
            removed_by_uuid VARCHAR(36), removed_by_name VARCHAR(128), removed_by_reason VARCHAR(2048),
            removed_by_date TIMESTAMP, time BIGINT, until BIGINT, ipban BOOLEAN, active BOOLEAN""";
    private static final String LIBERTYBANS = """
            "id" BIGINT, "type" SMALLINT, "victim_type" SMALLINT, "victim_uuid" BINARY(16),
            "operator" BINARY(16), "reason" VARCHAR(256), "start" BIGINT, "end" BIGINT""";

    @Test
    void vanilla() throws Exception {
        start();
        for (String line : List.of("join Alice", "join Carl", "join Mod warrant.import", "punish import vanilla")) {
            server.run(line);
        }
        // The lists are not written yet, so the first import fails to read and reports it.
        server.await("Could not read the source data; see the server log.");
        vanillaLists();
        // Mod holds warrant.import, yet is refused because imports run from the console only.
        server.run("Mod /punish import vanilla");
        server.await("[Mod] Imports run from the console only.");
        // The dry run reports the same counts as the real import that follows.
        server.run("punish import vanilla --dry-run");
        server.await("Dry run: 3 would be imported, 1 skipped, 1 failed.");
        server.run("punish import vanilla");
        server.await("Import done: 3 imported, 1 skipped, 1 failed.");
        server.run("punish import vanilla");
        // A second run finds the three imported records and counts them as skipped with the
        // earlier skip, giving 4. The broken entry fails again.
        server.await("Import done: 0 imported, 4 skipped, 1 failed.");
        server.run("punish history Carl");
        server.await("expired");
        // The kick runs on the main thread, so it may print before or after the report.
        assertTrue(server.output().stream().anyMatch(line -> line.contains("Alice was kicked")));
    }

    @Test
    void essentials() throws Exception {
        vanillaLists();
        String userdata = "plugins/Essentials/userdata/";
        // Dave's mute timestamp of 0 is expected to show as permanent in his chat refusal below.
        write(userdata + id("Dave") + ".yml", "muted: true\nmute-reason: spam\ntimestamps:\n  mute: 0\n");
        write(userdata + id("Erin") + ".yml", "muted: true\ntimestamps:\n  mute: " + (NOW - 1000) + "\n");
        write(userdata + id("Finn") + ".yml", "jailed: true\nmuted: false\n");
        write(userdata + "Gus.yml", "muted: true\n");
        start();
        server.run("join Dave");
        server.run("punish import essentials");
        // The vanilla lists are written too. The expected totals exceed the vanilla run's 3, 1 and
        // 1 by 2, 1 and 1 from the four userdata files.
        server.await("Import done: 5 imported, 2 skipped, 2 failed.");
        // A console line runs on the main thread after the queued mute, so the chat below sees it.
        server.run("punish history Dave");
        server.await("active");
        server.run("chat Dave hi");
        server.await("[Dave] You are muted until permanent: spam");
        assertTrue(server.output().stream().noneMatch(line -> line.contains("<Dave> hi")));
    }

    @Test
    void advancedBanHsqldb() throws Exception {
        try (Connection connection = hsqldb("plugins/AdvancedBan/data/storage")) {
            // HSQLDB's shutdown=true in hsqldb writes the files when this connection closes, so
            // the server reads the finished data.
            advancedBan(connection);
        }
        expect("advancedban");
    }

    @Test
    void advancedBanMariaDb() throws Exception {
        try (Connection connection = remote("mysql", 3306)) {
            advancedBan(connection);
        }
        // Without this config the import would not look for the MariaDB store.
        write("plugins/AdvancedBan/config.yml", "UseMySQL: true\n");
        write("plugins/AdvancedBan/MySQL.yml", """
                MySQL:
                  IP: %s
                  DB-Name: %s
                  Username: warrant
                  Password: warrant
                  Port: 3306
                """.formatted(HOST, DB));
        expect("advancedban");
    }

    @Test
    void liteBansH2() throws Exception {
        Path jar = Path.of("target/legacy-h2/h2-1.4.199.jar");
        // The legacy jar is copied into Warrant's lib folder in the server folder before the store
        // is written.
        Files.copy(jar, Files.createDirectories(folder.resolve("plugins/Warrant/lib")).resolve(jar.getFileName()));
        // LiteBans' file format is H2 1.4's, which the H2 2.x on the classpath cannot write.
        try (URLClassLoader loader = new URLClassLoader(
                new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
             Connection connection = ServiceLoader.load(Driver.class, loader).findFirst().orElseThrow()
                     .connect("jdbc:h2:" + folder.resolve("plugins/LiteBans/litebans"), new Properties())) {
            liteBans(connection);
        }
        expect("litebans");
    }

    @Test
    void liteBansPostgres() throws Exception {
        try (Connection connection = remote("postgresql", 5432)) {
            liteBans(connection);
        }
        write("plugins/LiteBans/config.yml", """
                sql:
                  driver: PostgreSQL
                  address: %s:5432
                  database: %s
                  username: warrant
                  password: warrant
                  table_prefix: litebans_
                """.formatted(HOST, DB));
        expect("litebans");
    }

    @Test
    void libertyBansHsqldb() throws Exception {
        try (Connection connection = hsqldb("plugins/LibertyBans/internal/hypersql/punishments-database")) {
            libertyBans(connection);
        }
        expect("libertybans");
    }

    @Test
    void libertyBansMariaDb() throws Exception {
        try (Connection connection = remote("mysql", 3306)) {
            libertyBans(connection);
        }
        write("plugins/LibertyBans/sql.yml", """
                rdms-vendor: MARIADB
                auth-details:
                  host: %s
                  port: 3306
                  database: %s
                  user: warrant
                  password: warrant
                """.formatted(HOST, DB));
        expect("libertybans");
    }

    /** Each store holds Alice's active ban, Bob's revoked mute, Carl's expired ban, a skipped and a broken row. */
    private void expect(String source) throws IOException {
        start();
        server.run("join Bob");
        server.run("punish import " + source);
        server.await("Import done: 3 imported, 1 skipped, 1 failed.");
        server.run("punish history Bob");
        server.await("revoked by");
    }

    private static void advancedBan(Connection connection) throws SQLException {
        // An end of -1 marks Alice's ban as lasting forever in these rows.
        Object[] ban = advancedBan(1, "Alice", "BAN", -1);
        table(connection, "Punishments", ADVANCEDBAN, ban);
        // Alice's ban is in both tables. Bob's mute is only in history, although its end is an
        // hour ahead, and expect reads it back as revoked. Carl's ban ended a second ago, and the
        // Dan and Eve rows are the skipped and broken cases.
        table(connection, "PunishmentHistory", ADVANCEDBAN, ban,
                advancedBan(2, "Bob", "TEMP_MUTE", NOW + 3_600_000), advancedBan(3, "Carl", "TEMP_BAN", NOW - 1000),
                advancedBan(4, "Dan", "IP_BAN", -1), advancedBan(5, "Eve", "SMITE", -1));
    }

    private static Object[] advancedBan(int id, String name, String type, long end) {
        // The player id is stored without hyphens, as in this column's 35-character layout.
        return new Object[] {id, name, id(name).replace("-", ""), "grief", "Alice", type, NOW - 5000, end};
    }

    private static void liteBans(Connection connection) throws SQLException {
        // Eve's uuid column holds a name, not an id.
        table(connection, "litebans_bans", LITEBANS, liteBans(1, id("Alice"), -1, false, null),
                liteBans(2, id("Dan"), -1, true, null), liteBans(3, "Eve", -1, false, null));
        // Bob's mute has a remover, so the row is written inactive with removal fields; for Carl
        // these stay null and the row stays active although it has expired.
        table(connection, "litebans_mutes", LITEBANS, liteBans(1, id("Bob"), NOW + 3_600_000, false, id("Mod")),
                liteBans(2, id("Carl"), NOW - 1000, false, null));
        // The warnings and kicks tables exist but stay empty.
        table(connection, "litebans_warnings", LITEBANS);
        table(connection, "litebans_kicks", LITEBANS);
    }

    private static Object[] liteBans(int id, String uuid, long until, boolean ipban, String remover) {
        // active is derived from remover == null, so only a removed row is inactive.
        return new Object[] {id, uuid, "127.0.0.2", "grief", "CONSOLE", remover, remover == null ? null : "Mod",
                "appeal", remover == null ? null : new Timestamp(NOW), NOW - 5000, until, ipban, remover == null};
    }

    private static void libertyBans(Connection connection) throws SQLException {
        Object[] ban = libertyBans(1, 0, 0, "Alice", 0);
        table(connection, "\"libertybans_simple_active\"", LIBERTYBANS, ban);
        // Times are in seconds here: Bob's mute ends an hour after NOW, Carl's ban a second before
        // it, and the others carry 0.
        table(connection, "\"libertybans_simple_history\"", LIBERTYBANS, ban,
                libertyBans(2, 1, 0, "Bob", NOW / 1000 + 3600), libertyBans(3, 0, 0, "Carl", NOW / 1000 - 1),
                libertyBans(4, 0, 1, "Dan", 0), libertyBans(5, 9, 0, "Eve", 0));
    }

    private static Object[] libertyBans(int id, int type, int victimType, String victim, long end) {
        UUID uuid = UUID.fromString(id(victim));
        // The id goes into 16 bytes, most significant half first, to fit the BINARY(16) column.
        ByteBuffer bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits());
        return new Object[] {id, type, victimType, bytes.array(), new byte[16], "grief", NOW / 1000 - 5, end};
    }

    /** Creates the table afresh; identifiers quoted with " take the store's own quote. */
    private static void table(Connection connection, String name, String columns, Object[]... rows)
            throws SQLException {
        // The quote string differs between stores, so the names and columns, written with double
        // quotes, take the target store's own quote.
        String quote = connection.getMetaData().getIdentifierQuoteString();
        String table = name.replace("\"", quote);
        try (Statement statement = connection.createStatement()) {
            // Dropping first lets each test rewrite a shared remote database from scratch.
            statement.execute("DROP TABLE IF EXISTS " + table);
            statement.execute("CREATE TABLE " + table + " (" + columns.replace("\"", quote) + ")");
        }
        for (Object[] row : rows) {
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + table + " VALUES (?" + ", ?".repeat(row.length - 1) + ")")) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
    }

    private void vanillaLists() throws IOException {
        // A format template: the first pair is filled with either the uuid or the ip key and its
        // value, the second with the expiry text.
        String entry = """
                {"%s": "%s", "created": "2020-01-01 12:00:00 +0000", "source": "Server", "expires": "%s", "reason": "grief"}""";
        // Four player entries and one IP entry. Dan's uuid field holds a name instead of an id.
        write("banned-players.json", "[" + String.join(",", entry.formatted("uuid", id("Alice"), "forever"),
                entry.formatted("uuid", id("Bob"), "2099-01-01 00:00:00 +0000"),
                entry.formatted("uuid", id("Carl"), "2020-02-01 00:00:00 +0000"),
                entry.formatted("uuid", "Dan", "forever")) + "]");
        write("banned-ips.json", "[" + entry.formatted("ip", "127.0.0.2", "forever") + "]");
    }

    private Connection hsqldb(String path) throws SQLException {
        return DriverManager.getConnection("jdbc:hsqldb:file:" + folder.resolve(path) + ";shutdown=true", "SA", "");
    }

    /**
     * The schema name doubles as the MariaDB and PostgreSQL database name; both use the same test
     * credentials.
     */
    private static Connection remote(String scheme, int port) throws SQLException {
        return DriverManager.getConnection(
                "jdbc:" + scheme + "://" + HOST + ":" + port + "/" + DB, "warrant", "warrant");
    }

    private void write(String path, String text) throws IOException {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
