package com.cylanor.warrant.storage;

import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.api.model.Revocation;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Warrant's own punishment store. Every method throws StorageException when the database fails. */
public interface PunishmentRepository {
    /** Stores an issued punishment; a warning stays undelivered until markDelivered. */
    void create(Punishment punishment);

    /** Stores an imported record; false when that source id was imported before. */
    boolean createImported(Punishment punishment, String source, String sourceId);

    /**
     * True when a record with that source and source id is already stored.
     */
    boolean hasImported(String source, String sourceId);

    /** The target's punishment of that type that is neither revoked nor expired. */
    Optional<Punishment> active(UUID target, PunishmentType type);

    /** Revokes the target's active punishments of that type; answers how many were revoked. */
    int revoke(UUID target, PunishmentType type, Revocation revocation);

    /** Every record of the target, newest first. */
    List<Punishment> history(UUID target);

    /** Issued warnings the target has not been shown yet, oldest first. */
    List<Punishment> undeliveredWarnings(UUID target);

    /**
     * Called once a warning was shown; afterwards undeliveredWarnings no longer returns it.
     */
    void markDelivered(UUID punishmentId);
}
