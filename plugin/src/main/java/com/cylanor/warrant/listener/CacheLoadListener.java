package com.cylanor.warrant.listener;

import com.cylanor.warrant.PluginConfig;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.storage.ActivePunishmentCache;
import com.cylanor.warrant.storage.PunishmentRepository;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** Holds the active mute of each online player in the cache that the mute listener reads. */
public final class CacheLoadListener implements Listener {
    private final PunishmentRepository repository;
    private final ActivePunishmentCache cache;

    public CacheLoadListener(Plugin plugin, PunishmentRepository repository, ActivePunishmentCache cache, PluginConfig config) {
        this.repository = repository;
        this.cache = cache;
    }

    /** Loaded off the main thread at login, once no other listener refused the player. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // MONITOR runs after every other listener, so a refused login adds no entry, which no quit
        // event would later remove.
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            repository.active(event.getUniqueId(), PunishmentType.MUTE).ifPresent(cache::put);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Entries leave only here, so a mute that expires or is revoked stays cached until quit
        // and readers must check it.
        cache.remove(event.getPlayer().getUniqueId());
    }
}
