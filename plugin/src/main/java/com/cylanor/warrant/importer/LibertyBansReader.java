/*
 * Reads LibertyBans history over JDBC and turns it into an ImportBatch. read first loads every ID
 * from the active table into a set. It then walks the history table in id order and skips address
 * victims and composite victims whose UUID equals WILDCARD. Each remaining row is converted
 * through punishment, type and uuid. A row that throws a RuntimeException is logged and counted as
 * failed rather than ending the read, while an SQLException ends it.
 */
package com.cylanor.warrant.importer;

import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentIssuer;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.api.model.Revocation;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reader for LibertyBans. Address victims and composite wildcard victims are
 * skipped, as they are not tied to a single player.
 */
public final class LibertyBansReader {
	private static final String TABLE_PREFIX = "libertybans_";
	private static final UUID WILDCARD = new UUID(0, 0);
	private static final int PLAYER_VICTIM = 0;
	private static final int ADDRESS_VICTIM = 1;
	private static final int COMPOSITE_VICTIM = 2;

	private LibertyBansReader() {
	}

	public static ImportBatch read(final Connection connection, final Instant now, final Logger logger)
			throws SQLException {
		// JDBC returns a single space when the driver cannot quote identifiers, so trimming leaves
		// an empty string and the names go in unquoted.
		var quote = connection.getMetaData().getIdentifierQuoteString().trim();
		// The whole active set is loaded before the history query opens, because membership in it
		// is what tells punishment whether a row was lifted.
		var active = activeIds(connection, quote);
		var records = new ArrayList<ImportRecord>();
		var skipped = 0;
		var failed = 0;
		var query = "SELECT * FROM " + quote + TABLE_PREFIX + "simple_history" + quote + " ORDER BY " + quote + "id" + quote;

		try (var statement = connection.createStatement();
			 var rs = statement.executeQuery(query)) {
			while (rs.next()) {
				// The id is read outside the try so the warning can still name the row when a
				// later column fails.
				var id = rs.getLong("id");
				try {
					var victimType = rs.getInt("victim_type");
					// Thanks to short-circuiting, victim_uuid is decoded here only for composite
					// rows; a bad value there makes the row count as failed, not skipped.
					if (victimType == ADDRESS_VICTIM || (victimType == COMPOSITE_VICTIM && WILDCARD.equals(uuid(rs.getObject("victim_uuid"))))) {
						++skipped;
						continue;
					}
					// Any victim type other than 0 or 2 is counted as a failure, not a skip.
					if (victimType != PLAYER_VICTIM && victimType != COMPOSITE_VICTIM) {
						throw new IllegalArgumentException("Unknown victim type " + victimType);
					}
					// The source id is the history id in decimal, so row 42 becomes "42".
					records.add(new ImportRecord(String.valueOf(id), punishment(rs, active.contains(id), now)));
				} catch (RuntimeException exception) {
					logger.log(Level.WARNING, "Could not read LibertyBans punishment " + id, exception);
					++failed;
				}
			}
		}

		return new ImportBatch(records, skipped, failed);
	}

	private static Set<Long> activeIds(final Connection connection, final String quote) throws SQLException {
		var active = new HashSet<Long>();
		try (var statement = connection.createStatement();
			 var rs = statement.executeQuery("SELECT " + quote + "id" + quote
					 + " FROM " + quote + TABLE_PREFIX + "simple_active" + quote)) {
			while (rs.next())
				active.add(rs.getLong(1));
		}
		return active;
	}

	private static Punishment punishment(
			final ResultSet rs, final boolean active, final Instant now) throws SQLException {
		var type = type(rs.getInt("type"));
		var issuedAt = Instant.ofEpochSecond(rs.getLong("start"));
		var rawEnd = rs.getLong("end");
		// An end of 0 means no expiry, and kicks never get one; any other value is taken as epoch
		// seconds.
		var expiresAt = type == PunishmentType.KICK || rawEnd == 0 ? null : Instant.ofEpochSecond(rawEnd);
		// No longer active but not yet expired: the punishment was lifted early
		var wasRevoked = type != PunishmentType.KICK && !active && (expiresAt == null || expiresAt.isAfter(now));
		// History keeps no remover or removal time, so the revocation is put on the console with
		// no reason and dated at issue time.
		var revocation = wasRevoked
				? new Revocation(VanillaBanParser.CONSOLE_ID, null, issuedAt)
				: null;
		// A fresh random ID is made on each read, so repeat imports are matched by the source id
		// and not by this value.
		return new Punishment(
				UUID.randomUUID(),
				uuid(rs.getObject("victim_uuid")),
				type,
				new PunishmentIssuer(uuid(rs.getObject("operator")), issuedAt),
				rs.getString("reason"),
				expiresAt,
				revocation
		);
	}

	private static PunishmentType type(final int libertyType) {
		return switch (libertyType) {
			case 0 -> PunishmentType.BAN;
			case 1 -> PunishmentType.MUTE;
			case 2 -> PunishmentType.WARN;
			case 3 -> PunishmentType.KICK;
			default -> throw new IllegalArgumentException("Unknown punishment type " + libertyType);
		};
	}

	/**
	 * Accepts a UUID object or a 16-byte array read big-endian, with the first eight bytes as the
	 * most significant half. Anything else, null included, throws and fails the row.
	 */
	private static UUID uuid(final Object value) {
		if (value instanceof UUID uuid)
			return uuid;
		if (value instanceof byte[] bytes && bytes.length == 16) {
			var buffer = ByteBuffer.wrap(bytes);
			return new UUID(buffer.getLong(), buffer.getLong());
		}
		throw new IllegalArgumentException("Unsupported UUID value " + value);
	}
}
