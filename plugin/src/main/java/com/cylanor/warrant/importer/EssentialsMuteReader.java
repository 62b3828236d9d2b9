/*
 * Scans the .yml files in a userdata folder in name order and turns each file whose muted flag is
 * true into one mute record issued by the console. A file that fails to load or convert is logged
 * and counted as failed, and the scan continues with the next file.
 */
package com.cylanor.warrant.importer;

import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentIssuer;
import com.cylanor.warrant.api.model.PunishmentType;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads active Essentials mutes from its per-player userdata. Jailed players are counted as skipped.
 */
public final class EssentialsMuteReader {
    private static final String EXTENSION = ".yml";

    private EssentialsMuteReader() {
    }

    public static ImportBatch read(final File userdataFolder, final Instant now, final Logger logger) throws IOException {
        // A null result means the folder could not be listed, for example because it is missing or
        // is not a directory. In that case the whole read fails rather than returning an empty
        // batch.
        final File[] files = userdataFolder.listFiles((folder, name) -> name.endsWith(EXTENSION));
        if (files == null) {
            throw new IOException("Cannot list " + userdataFolder);
        }

        final List<ImportRecord> records = new ArrayList<>();
        int skipped = 0;
        int failed = 0;
        // Sorting by file name keeps the record order stable across runs.
        for (final File file : Arrays.stream(files).sorted(Comparator.comparing(File::getName)).toList()) {
            try {
                final YamlConfiguration userdata = new YamlConfiguration();
                userdata.load(file);
                // Processing continues after the skip count rises, so a player who is both jailed
                // and muted is counted as skipped and also imported.
                if (userdata.getBoolean("jailed")) {
                    skipped++;
                }
                if (!userdata.getBoolean("muted")) {
                    continue;
                }
                records.add(mute(file, userdata, now));
            } catch (final IOException | InvalidConfigurationException | RuntimeException exception) {
                logger.log(Level.WARNING, "Could not read Essentials userdata " + file.getName(), exception);
                failed++;
            }
        }
        return new ImportBatch(records, skipped, failed);
    }

    private static ImportRecord mute(final File file, final YamlConfiguration userdata, final Instant now) {
        final String name = file.getName();
        // The target UUID is the file name without .yml, so a file name that is not a UUID throws
        // and that file counts as failed.
        final UUID target = UUID.fromString(name.substring(0, name.length() - EXTENSION.length()));
        // A missing or non-positive timestamp means the mute has no expiry. A positive value is
        // read as epoch milliseconds.
        final long timeout = userdata.getLong("timestamps.mute", 0L);
        final Instant expiry = timeout <= 0L ? null : Instant.ofEpochMilli(timeout);
        final Punishment mute = new Punishment(
                UUID.randomUUID(),
                target,
                PunishmentType.MUTE,
                new PunishmentIssuer(VanillaBanParser.CONSOLE_ID, now),
                userdata.getString("mute-reason"),
                expiry,
                null);
        // The source id pairs the target with the timeout, for example "<uuid>@0" for a mute
        // without expiry.
        return new ImportRecord(target + "@" + timeout, mute);
    }
}
