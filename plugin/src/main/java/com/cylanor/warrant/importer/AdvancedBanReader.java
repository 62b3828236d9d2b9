/*
 * Converts the PunishmentHistory table into ImportRecords and uses the Punishments table only to
 * decide whether each history entry is still in force. read loads the active keys and every
 * history row, then builds a lowercase operator-name map from the known players overlaid with
 * names seen in the history. Each row is then mapped by its type: ban, mute, warning and kick
 * kinds become punishments, IP bans and notes are counted as skipped, and rows that throw are
 * logged and counted as failed. Operator names that match no UUID are gathered and reported in a
 * single warning.
 */
package com.cylanor.warrant.importer;

import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentIssuer;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.api.model.Revocation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reads AdvancedBan history while preserving whether the matching active ban is currently in force. */
public final class AdvancedBanReader {
    /**
     * Value stored in the end column for a punishment with no expiry.
     */
    private static final long PERMANENT = -1L;
    private static final String CONSOLE_OPERATOR = "CONSOLE";

    /**
     * Maps each source type name to the type it imports as, and an empty mapping means the row is
     * skipped. Temporary and permanent variants share one type, and only the expiry tells them
     * apart.
     */
    private enum Kind {
        BAN(Optional.of(PunishmentType.BAN)),
        TEMP_BAN(Optional.of(PunishmentType.BAN)),
        MUTE(Optional.of(PunishmentType.MUTE)),
        TEMP_MUTE(Optional.of(PunishmentType.MUTE)),
        WARNING(Optional.of(PunishmentType.WARN)),
        TEMP_WARNING(Optional.of(PunishmentType.WARN)),
        KICK(Optional.of(PunishmentType.KICK)),
        IP_BAN(Optional.empty()),
        TEMP_IP_BAN(Optional.empty()),
        NOTE(Optional.empty());

        private final Optional<PunishmentType> imported;

        Kind(final Optional<PunishmentType> imported) {
            this.imported = imported;
        }
    }

    private AdvancedBanReader() {
    }

    public static ImportBatch read(
            final Connection connection,
            final Instant now,
            final Map<String, UUID> knownPlayers,
            final Logger logger
    ) throws SQLException {
        // The active keys are loaded first so that each history row can be checked against them by
        // uuid, type and start.
        final Set<String> active = activeKeys(connection);
        final List<Row> rows = rows(connection);
        final Map<String, UUID> operators = new HashMap<>(knownPlayers);
        // putAll replaces existing entries, so a name found in the history overrides the same name
        // from the known players.
        operators.putAll(operators(rows));
        // A TreeSet keeps the unmatched names sorted and free of duplicates for the one warning
        // below.
        final Set<String> unresolved = new TreeSet<>();
        final List<ImportRecord> records = new ArrayList<>();
        int skipped = 0;
        int failed = 0;

        for (final Row row : rows) {
            try {
                // The type is upper-cased because valueOf is case-sensitive. An unknown type
                // throws IllegalArgumentException, which the catch counts as a failed row without
                // stopping the batch.
                final Kind kind = Kind.valueOf(row.type.toUpperCase(Locale.ROOT));
                if (kind.imported.isEmpty()) {
                    skipped++;
                    continue;
                }
                // The history id becomes the source id, so row 42 becomes "42".
                records.add(new ImportRecord(
                        String.valueOf(row.id),
                        punishment(row, kind.imported.get(), active, operators, unresolved, now)));
            } catch (final RuntimeException exception) {
                logger.log(Level.WARNING, "Could not read AdvancedBan history row " + row.id, exception);
                failed++;
            }
        }

        if (!unresolved.isEmpty()) {
            logger.warning("AdvancedBan operators not matched to a known player, attributed to the console: "
                    + String.join(", ", unresolved));
        }
        return new ImportBatch(records, skipped, failed);
    }

    private record Row(
            long id,
            String name,
            String uuid,
            String reason,
            String operator,
            String type,
            long start,
            long end) {
    }

    /**
     * Ordering by id makes the records come out in ascending id order.
     */
    private static List<Row> rows(final Connection connection) throws SQLException {
        final List<Row> rows = new ArrayList<>();
        try (
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT * FROM PunishmentHistory ORDER BY id")
        ) {
            while (rs.next()) {
                rows.add(new Row(
                        rs.getLong("id"),
                        rs.getString("name"),
                        rs.getString("uuid"),
                        rs.getString("reason"),
                        rs.getString("operator"),
                        rs.getString("punishmentType"),
                        rs.getLong("start"),
                        rs.getLong("end")));
            }
        }
        return rows;
    }

    /**
     * Every Punishments row counts as in force. Its key is built from the same raw uuid and type
     * strings as the history rows, so a match requires exact text equality.
     */
    private static Set<String> activeKeys(final Connection connection) throws SQLException {
        final Set<String> keys = new HashSet<>();
        try (
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT * FROM Punishments")
        ) {
            while (rs.next()) {
                keys.add(key(rs.getString("uuid"), rs.getString("punishmentType"), rs.getLong("start")));
            }
        }
        return keys;
    }

    /**
     * putIfAbsent keeps the first history row with a parsable uuid for each lowercase name, so
     * later rows with that name are ignored.
     */
    private static Map<String, UUID> operators(final List<Row> rows) {
        final Map<String, UUID> operators = new HashMap<>();
        for (final Row row : rows) {
            if (row.name != null && validUuid(row.uuid)) {
                operators.putIfAbsent(row.name.toLowerCase(Locale.ROOT), uuid(row.uuid));
            }
        }
        return operators;
    }

    /**
     * Validity is tested by attempting the conversion, so both the 32-digit form and the dashed
     * form pass.
     */
    private static boolean validUuid(final String value) {
        try {
            uuid(value);
            return true;
        } catch (final RuntimeException exception) {
            return false;
        }
    }

    private static Punishment punishment(
            final Row row,
            final PunishmentType type,
            final Set<String> active,
            final Map<String, UUID> operators,
            final Set<String> unresolved,
            final Instant now
    ) {
        final Instant start = Instant.ofEpochMilli(row.start);
        // Kicks and rows whose end is -1 get no expiry.
        final Instant expiry = type == PunishmentType.KICK || row.end == PERMANENT
                ? null
                : Instant.ofEpochMilli(row.end);
        final UUID issuer = issuer(row.operator, operators, unresolved);
        // A non-kick row is marked revoked when it is missing from the active table but would
        // still be in force by time, meaning it is permanent or expires after now. For example, a
        // ban ending tomorrow that is absent from Punishments is revoked, while one that ended
        // yesterday is left as expired.
        final boolean revoked = type != PunishmentType.KICK
                && !active.contains(key(row.uuid, row.type, row.start))
                && (expiry == null || expiry.isAfter(now));
        // A fresh random id is generated on each read. Any revocation is attributed to the console
        // and stamped with the punishment's start instant.
        return new Punishment(
                UUID.randomUUID(),
                uuid(row.uuid),
                type,
                new PunishmentIssuer(issuer, start),
                row.reason,
                expiry,
                revoked ? new Revocation(VanillaBanParser.CONSOLE_ID, null, start) : null);
    }

    private static UUID issuer(
            final String operator,
            final Map<String, UUID> operators,
            final Set<String> unresolved
    ) {
        // A null operator, or CONSOLE in any letter case, maps to the console id and is not
        // reported.
        if (operator == null || operator.equalsIgnoreCase(CONSOLE_OPERATOR)) {
            return VanillaBanParser.CONSOLE_ID;
        }
        final UUID resolved = operators.get(operator.toLowerCase(Locale.ROOT));
        // An unmatched name is kept in its original case for the warning, and the punishment is
        // attributed to the console.
        if (resolved == null) {
            unresolved.add(operator);
            return VanillaBanParser.CONSOLE_ID;
        }
        return resolved;
    }

    /**
     * The key joins its fields with '|', so uuid abc, type BAN and start 1000 give "abc|BAN|1000".
     */
    private static String key(final String uuid, final String type, final long start) {
        return uuid + '|' + type + '|' + start;
    }

    private static UUID uuid(final String value) {
        // A 32-character value is regrouped into dashed 8-4-4-4-rest groups before parsing, and
        // any other length is parsed unchanged. A null value throws, which validUuid treats as
        // invalid.
        final String dashed = value.length() == 32
                ? value.replaceFirst(
                        "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)",
                        "$1-$2-$3-$4-$5")
                : value;
        return UUID.fromString(dashed);
    }
}
