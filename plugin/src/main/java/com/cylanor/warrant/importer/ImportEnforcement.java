package com.cylanor.warrant.importer;

import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.storage.ActivePunishmentCache;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Applies active imported punishments to this server; revoked and expired records are not enforced. */
public final class ImportEnforcement implements Consumer<Punishment> {
    private final Plugin plugin;
    private final ActivePunishmentCache cache;
    private final Consumer<Punishment> kickBanned;

    public ImportEnforcement(
            final Plugin plugin,
            final ActivePunishmentCache cache,
            final Consumer<Punishment> kickBanned
    ) {
        this.plugin = plugin;
        this.cache = cache;
        this.kickBanned = kickBanned;
    }

    @Override
    public void accept(final Punishment punishment) {
        // Only records still in force are applied.
        if (punishment.revoked() || punishment.expired()) {
            return;
        }
        switch (punishment.type()) {
            // Bans go to the supplied callback, which may run on any thread.
            case BAN -> kickBanned.accept(punishment);
            // Mutes are cached on the main thread, only for players currently online.
            case MUTE -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (plugin.getServer().getPlayer(punishment.target()) != null) {
                    cache.put(punishment);
                }
            });
            default -> {
            }
        }
    }
}
