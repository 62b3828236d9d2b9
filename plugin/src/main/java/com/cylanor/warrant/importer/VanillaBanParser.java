/*
 * Turns vanilla ban list JSON into ImportBatches. parsePlayers converts each array entry in
 * playerBan into a BAN issued by CONSOLE_ID, logging and counting any entry that throws. parseIps
 * only counts its entries as skipped.
 */
package com.cylanor.warrant.importer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentIssuer;
import com.cylanor.warrant.api.model.PunishmentType;

import java.io.Reader;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parser for vanilla ban list JSON. IP bans are only counted as skipped.
 */
public final class VanillaBanParser {
	/**
	 * The other readers use this as the issuer or remover when no player is known.
	 */
	public static final UUID CONSOLE_ID = new UUID(0, 0);

	private static final DateTimeFormatter TIMESTAMP =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");
	private static final String FOREVER = "forever";

	private VanillaBanParser() {
	}

	public static ImportBatch parsePlayers(final Reader reader, final Logger logger) {
		var records = new ArrayList<ImportRecord>();
		var failed = 0;

		for (JsonElement element : entries(reader)) {
			try {
				records.add(playerBan(element.getAsJsonObject()));
			} catch (final RuntimeException exception) {
				logger.log(Level.WARNING, "Could not read vanilla ban entry " + element, exception);
				++failed;
			}
		}

		return new ImportBatch(records, 0, failed);
	}

	public static ImportBatch parseIps(final Reader reader) {
		// Every entry in the IP list becomes one skipped count.
		return new ImportBatch(List.of(), entries(reader).size(), 0);
	}

	/**
	 * A malformed document or one that is not an array throws here, failing the whole parse rather
	 * than a single entry.
	 */
	private static JsonArray entries(final Reader reader) {
		return JsonParser.parseReader(reader).getAsJsonArray();
	}

	private static ImportRecord playerBan(final JsonObject entry) {
		var target = UUID.fromString(entry.get("uuid").getAsString());
		var created = entry.get("created").getAsString();
		var expires = entry.get("expires").getAsString();
		// The literal "forever" means a permanent ban with no expiry.
		var expiration = FOREVER.equals(expires) ? null : timestamp(expires);
		var ban = new Punishment(
				UUID.randomUUID(),
				target,
				PunishmentType.BAN,
				new PunishmentIssuer(CONSOLE_ID, timestamp(created)),
				entry.get("reason").getAsString(),
				expiration,
				null
		);
		// The source id joins the target UUID and the raw created text, so the same player banned
		// at another time is a separate record.
		return new ImportRecord(target + "@" + created, ban);
	}

	private static Instant timestamp(final String value) {
		// The trailing Z field takes an offset such as +0100, which is applied when converting to
		// an instant.
		return OffsetDateTime.parse(value, TIMESTAMP).toInstant();
	}
}
