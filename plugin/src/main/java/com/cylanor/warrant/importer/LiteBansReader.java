/*
 * Converts rows from the LiteBans bans, mutes, warnings and kicks tables into one ImportBatch. The
 * public read runs the per-table read for each Table in enum order and merges the results with
 * ImportBatch.plus. Each row goes through punishment, revocation and person. A RuntimeException in
 * a row is logged and counted as failed, while an SQLException ends the whole import.
 */
package com.cylanor.warrant.importer;

import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentIssuer;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.api.model.Revocation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reader for the four LiteBans punishment tables. IP bans are skipped.
 */
public final class LiteBansReader {
	private enum Table {
		BANS("bans", PunishmentType.BAN),
		MUTES("mutes", PunishmentType.MUTE),
		WARNINGS("warnings", PunishmentType.WARN),
		KICKS("kicks", PunishmentType.KICK);

		private final String suffix;
		private final PunishmentType type;

		Table(final String suffix, final PunishmentType type) {
			this.suffix = suffix;
			this.type = type;
		}
	}

	private LiteBansReader() {
	}

	public static ImportBatch read(
			final LiteBansDatabase database, final Instant now, final Logger logger) throws SQLException {
		var batch = new ImportBatch(List.of(), 0, 0);
		for (var table : Table.values())
			batch = batch.plus(read(database.connection(), database.tablePrefix(), table, now, logger));
		return batch;
	}

	private static ImportBatch read(
			final Connection connection,
			final String prefix,
			final Table table,
			final Instant now,
			final Logger logger
	) throws SQLException {
		var records = new ArrayList<ImportRecord>();
		var skipped = 0;
		var failed = 0;
		// The prefix is not quoted here; LiteBansDatabase.open limits it to word characters. The
		// default prefix gives "litebans_bans".
		var query = "SELECT * FROM " + prefix + table.suffix + " ORDER BY id";

		try (var statement = connection.createStatement();
			 var rs = statement.executeQuery(query)) {
			while (rs.next()) {
				// IP-ban rows are counted as skipped before any conversion is tried.
				if (rs.getBoolean("ipban")) {
					++skipped;
					continue;
				}
				// The table suffix keeps equal ids in different tables apart, as in "bans:7" and
				// "mutes:7".
				var sourceId = table.suffix + ":" + rs.getLong("id");
				try {
					records.add(new ImportRecord(sourceId, punishment(rs, table, now)));
				} catch (RuntimeException exception) {
					logger.log(Level.WARNING, "Could not read LiteBans row " + sourceId, exception);
					++failed;
				}
			}
		}

		return new ImportBatch(records, skipped, failed);
	}

	private static Punishment punishment(
			final ResultSet rs, final Table table, final Instant now) throws SQLException {
		var issuedAt = Instant.ofEpochMilli(rs.getLong("time"));
		var until = rs.getLong("until");
		// Both columns hold epoch milliseconds; an until of zero or below means no expiry.
		var expiresAt = table == Table.KICKS || until <= 0 ? null : Instant.ofEpochMilli(until);
		var revocation = table == Table.KICKS ? null : revocation(rs, issuedAt, expiresAt, now);
		return new Punishment(
				UUID.randomUUID(),
				UUID.fromString(rs.getString("uuid")),
				table.type,
				new PunishmentIssuer(person(rs.getString("banned_by_uuid")), issuedAt),
				rs.getString("reason"),
				expiresAt,
				revocation
		);
	}

	private static Revocation revocation(
			final ResultSet rs,
			final Instant issuedAt,
			final Instant expiresAt,
			final Instant now
	) throws SQLException {
		var removedByUuid = rs.getString("removed_by_uuid");
		// A non-null remover UUID or remover name marks the row as explicitly removed.
		var removed = removedByUuid != null || rs.getString("removed_by_name") != null;
		// Inactive before its expiry also counts as lifted early
		var wasUnexpired = !rs.getBoolean("active") && (expiresAt == null || expiresAt.isAfter(now));
		if (!removed && !wasUnexpired)
			return null;

		// The UTC calendar makes the driver read the stored removal time as UTC wall-clock time.
		var calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		var removedAt = rs.getTimestamp("removed_by_date", calendar);
		// A missing remover UUID falls back to the console through person, and a missing removal
		// date falls back to the issue time.
		return new Revocation(
				person(removedByUuid),
				rs.getString("removed_by_reason"),
				removedAt == null ? issuedAt : removedAt.toInstant()
		);
	}

	private static UUID person(final String value) {
		// Null, any value containing "CONSOLE" in any case, or a string that is not a UUID all map
		// to the console ID.
		if (value == null || value.toUpperCase(Locale.ROOT).contains("CONSOLE"))
			return VanillaBanParser.CONSOLE_ID;
		try {
			return UUID.fromString(value);
		} catch (final IllegalArgumentException ignored) {
			return VanillaBanParser.CONSOLE_ID;
		}
	}
}
