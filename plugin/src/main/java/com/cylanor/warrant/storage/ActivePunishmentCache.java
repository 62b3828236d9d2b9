package com.cylanor.warrant.storage;

import com.cylanor.warrant.api.model.Punishment;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The active mutes of online players by target; chat events read it off the main thread. */
public final class ActivePunishmentCache {
    private final Map<UUID, Punishment> mutes = new ConcurrentHashMap<>();

    public void put(final Punishment punishment) {
        // One mute per target: a later put replaces the earlier one.
        mutes.put(punishment.target(), punishment);
    }

    public Punishment get(final UUID target) {
        // Null when the target has no cached mute.
        return mutes.get(target);
    }

    public void remove(final UUID target) {
        mutes.remove(target);
    }
}
