/*
 * Stores punishments in one H2 table, created if missing, and maps rows to and from Punishment
 * records. Every public method goes through update or select. These build a PreparedStatement with
 * prepare and turn any SQLException into a StorageException. Both are synchronized, so the single
 * connection serves one thread at a time. Issued and imported records share the table: imported
 * rows carry a source and source id that the unique pair keeps from being stored twice, and the
 * delivered flag marks the warnings still waiting for their target.
 */
package com.cylanor.warrant.storage;

import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentIssuer;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.api.model.Revocation;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.h2.Driver;

/**
 * Punishments in an H2 file database in the plugin's data folder. One connection serves every
 * thread, so each call holds the repository's lock.
 */
public final class H2PunishmentRepository implements PunishmentRepository {
    /**
     * insert and select both use this list, so the thirteen insert placeholders and the columns
     * read back stay in one order.
     */
    private static final String COLUMNS = "id, target, type, issuer, issued_at, reason, expires_at,"
            + " revoked_by, revoke_reason, revoked_at, import_source, import_id, delivered";
    /**
     * Must follow a WHERE clause and takes one extra parameter, the current instant. Because the
     * comparison is strict, a record expiring exactly at that instant already counts as inactive.
     */
    private static final String ACTIVE = " AND revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?)";

    /**
     * Shared by every call and guarded only by the synchronized update and select.
     */
    private final Connection connection;

    public H2PunishmentRepository(final File dataFolder) throws SQLException {
        // The driver object is used directly: DriverManager does not see drivers that a plugin's
        // class loader brings.
        connection = new Driver().connect(
                "jdbc:h2:file:" + new File(dataFolder, "warrant").getAbsolutePath(), new Properties());
        try (Statement statement = connection.createStatement()) {
            // Running this at every start is harmless because of IF NOT EXISTS. Reasons longer
            // than 255 characters make the insert fail with a StorageException, and BanMuteTest
            // relies on that. Issued rows leave both import columns null, and nulls do not clash
            // in the unique pair.
            statement.execute("CREATE TABLE IF NOT EXISTS punishments ("
                    + "id UUID PRIMARY KEY, target UUID NOT NULL, type VARCHAR(8) NOT NULL,"
                    + " issuer UUID NOT NULL, issued_at TIMESTAMP WITH TIME ZONE NOT NULL,"
                    + " reason VARCHAR(255), expires_at TIMESTAMP WITH TIME ZONE,"
                    + " revoked_by UUID, revoke_reason VARCHAR(255), revoked_at TIMESTAMP WITH TIME ZONE,"
                    + " import_source VARCHAR(16), import_id VARCHAR(255), delivered BOOLEAN NOT NULL,"
                    + " UNIQUE (import_source, import_id))");
        }
    }

    /**
     * Not synchronized itself, because the insert goes through the synchronized update.
     */
    @Override
    public void create(final Punishment punishment) {
        // Only an issued warning waits to be shown to its target.
        insert(punishment, null, null, punishment.type() != PunishmentType.WARN);
    }

    @Override
    public synchronized boolean createImported(final Punishment punishment, final String source, final String sourceId) {
        if (hasImported(source, sourceId)) {
            return false;
        }
        // Imported warnings are history and are never shown.
        insert(punishment, source, sourceId, true);
        return true;
    }

    @Override
    public boolean hasImported(final String source, final String sourceId) {
        // True when any row carries that source and id, whether or not it is active.
        return !select("WHERE import_source = ? AND import_id = ?", source, sourceId).isEmpty();
    }

    @Override
    public Optional<Punishment> active(final UUID target, final PunishmentType type) {
        // If several records are active, the newest issued_at wins. The instant bound here fills
        // the ? in ACTIVE.
        return select("WHERE target = ? AND type = ?" + ACTIVE + " ORDER BY issued_at DESC",
                target, type.name(), Instant.now()).stream().findFirst();
    }

    @Override
    public int revoke(final UUID target, final PunishmentType type, final Revocation revocation) {
        // Parameters follow the placeholders: the three SET values, then target and type, then the
        // instant for ACTIVE. Every active row of that type is revoked, and 0 comes back when none
        // was active.
        return update("UPDATE punishments SET revoked_by = ?, revoke_reason = ?, revoked_at = ?"
                        + " WHERE target = ? AND type = ?" + ACTIVE,
                revocation.by(), revocation.reason(), revocation.at(), target, type.name(), Instant.now());
    }

    @Override
    public List<Punishment> history(final UUID target) {
        // Includes revoked and expired records.
        return select("WHERE target = ? ORDER BY issued_at DESC", target);
    }

    @Override
    public List<Punishment> undeliveredWarnings(final UUID target) {
        // Oldest first, the reverse of history. Only warnings can match, because every other
        // insert sets delivered to true.
        return select("WHERE target = ? AND NOT delivered ORDER BY issued_at", target);
    }

    @Override
    public void markDelivered(final UUID punishmentId) {
        // An unknown id updates no row and raises no error.
        update("UPDATE punishments SET delivered = TRUE WHERE id = ?", punishmentId);
    }

    private void insert(final Punishment punishment, final String source, final String sourceId, final boolean delivered) {
        final Revocation revocation = punishment.revocation();
        // With no revocation, the three revoke columns are stored as null, which select later
        // reads as not revoked.
        update("INSERT INTO punishments (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                punishment.id(), punishment.target(), punishment.type().name(), punishment.issuer().issuer(),
                punishment.issuer().issuedAt(), punishment.reason(), punishment.expiresAt(),
                revocation == null ? null : revocation.by(),
                revocation == null ? null : revocation.reason(),
                revocation == null ? null : revocation.at(),
                source, sourceId, delivered);
    }

    /**
     * Returns the JDBC row count from executeUpdate.
     */
    private synchronized int update(final String sql, final Object... parameters) {
        try (PreparedStatement statement = prepare(sql, parameters)) {
            return statement.executeUpdate();
        } catch (final SQLException exception) {
            throw new StorageException(exception);
        }
    }

    private synchronized List<Punishment> select(final String where, final Object... parameters) {
        try (PreparedStatement statement = prepare("SELECT " + COLUMNS + " FROM punishments " + where, parameters);
             ResultSet rs = statement.executeQuery()) {
            final List<Punishment> punishments = new ArrayList<>();
            while (rs.next()) {
                // Only a non-null revoked_by rebuilds a Revocation; the other two revoke columns
                // are not checked.
                final UUID revokedBy = rs.getObject("revoked_by", UUID.class);
                punishments.add(new Punishment(
                        rs.getObject("id", UUID.class),
                        rs.getObject("target", UUID.class),
                        PunishmentType.valueOf(rs.getString("type")),
                        new PunishmentIssuer(rs.getObject("issuer", UUID.class), rs.getObject("issued_at", Instant.class)),
                        rs.getString("reason"),
                        rs.getObject("expires_at", Instant.class),
                        revokedBy == null ? null : new Revocation(
                                revokedBy, rs.getString("revoke_reason"), rs.getObject("revoked_at", Instant.class))));
            }
            return punishments;
        } catch (final SQLException exception) {
            throw new StorageException(exception);
        }
    }

    /**
     * Binds each argument in order to the 1-based JDBC index as a plain object, including UUID and
     * Instant values. The caller closes the statement.
     */
    private PreparedStatement prepare(final String sql, final Object... parameters) throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }
}
