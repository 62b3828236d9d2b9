/*
 * Sends a chosen ImportSource to the reader that handles it, resolving that source's files or
 * database from the server or plugins folder. Any connection or database handle is closed as soon
 * as the batch is read. Each call returns SourceBatch values that tag a batch with its origin, and
 * an Essentials import yields two of them. Readers that depend on time receive Instant.now() at
 * call time.
 */
package com.cylanor.warrant.importer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

/** Opens and parses one selected source without coupling command logic to each reader's dependencies. */
public final class ImportSources {
    private final File serverFolder;
    private final File pluginsFolder;
    /**
     * Passed to LiteBansDatabase when it opens that plugin's data.
     */
    private final LegacyH2 legacyH2;
    /**
     * The supplier is called on each AdvancedBan read rather than at construction, so it reflects
     * the players known when the import runs.
     */
    private final Supplier<Map<String, UUID>> knownPlayers;
    private final Logger logger;

    public ImportSources(
            final File serverFolder,
            final File pluginsFolder,
            final LegacyH2 legacyH2,
            final Supplier<Map<String, UUID>> knownPlayers,
            final Logger logger
    ) {
        this.serverFolder = serverFolder;
        this.pluginsFolder = pluginsFolder;
        this.legacyH2 = legacyH2;
        this.knownPlayers = knownPlayers;
        this.logger = logger;
    }

    public List<SourceBatch> read(final ImportSource source) throws IOException, SQLException {
        return switch (source) {
            case VANILLA -> List.of(new SourceBatch(ImportSource.VANILLA, vanilla()));
            case ADVANCEDBAN -> List.of(new SourceBatch(ImportSource.ADVANCEDBAN, advancedBan()));
            case LITEBANS -> List.of(new SourceBatch(ImportSource.LITEBANS, liteBans()));
            case LIBERTYBANS -> List.of(new SourceBatch(ImportSource.LIBERTYBANS, libertyBans()));
            // Essentials imports also read the vanilla ban lists as a separate source.
            case ESSENTIALS -> List.of(
                    new SourceBatch(ImportSource.VANILLA, vanilla()),
                    new SourceBatch(source, essentials())
            );
        };
    }

    private ImportBatch vanilla() throws IOException {
        final ImportBatch players;
        // banned-players.json is required, and a missing file makes open throw and fails the
        // vanilla import. banned-ips.json is optional.
        try (Reader reader = open("banned-players.json")) {
            players = VanillaBanParser.parsePlayers(reader, logger);
        }
        if (!new File(serverFolder, "banned-ips.json").exists()) {
            return players;
        }
        try (Reader reader = open("banned-ips.json")) {
            // Player and IP entries are combined, and their skip and fail counts are added
            // together.
            return players.plus(VanillaBanParser.parseIps(reader));
        }
    }

    private ImportBatch advancedBan() throws SQLException {
        // try-with-resources closes the connection once the reader has returned its fully built
        // batch, and also when reading throws.
        try (Connection connection = AdvancedBanConnection.open(new File(pluginsFolder, "AdvancedBan"))) {
            return AdvancedBanReader.read(connection, Instant.now(), knownPlayers.get(), logger);
        }
    }

    private ImportBatch liteBans() throws IOException, SQLException {
        // The database is closed after the batch returns, or when reading throws.
        try (LiteBansDatabase database = LiteBansDatabase.open(new File(pluginsFolder, "LiteBans"), legacyH2)) {
            return LiteBansReader.read(database, Instant.now(), logger);
        }
    }

    private ImportBatch libertyBans() throws SQLException {
        try (Connection connection = LibertyBansConnection.open(new File(pluginsFolder, "LibertyBans"))) {
            return LibertyBansReader.read(connection, Instant.now(), logger);
        }
    }

    private ImportBatch essentials() throws IOException {
        return EssentialsMuteReader.read(
                new File(pluginsFolder, "Essentials/userdata"),
                Instant.now(),
                logger);
    }

    /**
     * Reads the named file from the server folder as UTF-8.
     */
    private Reader open(final String fileName) throws IOException {
        return Files.newBufferedReader(new File(serverFolder, fileName).toPath(), StandardCharsets.UTF_8);
    }
}
