package com.cylanor.warrant.listener;

import com.cylanor.warrant.PluginConfig;
import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.storage.PunishmentRepository;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;

/** Keeps banned players out: refused at login, kicked when banned while online. */
public final class BanListener implements Listener {
    private final Plugin plugin;
    private final PunishmentRepository repository;
    private final PluginConfig config;

    public BanListener(Plugin plugin, PunishmentRepository repository, PluginConfig config) {
        this.plugin = plugin;
        this.repository = repository;
        this.config = config;
    }

    /** Pre-login runs off the main thread, so the database is read here. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Only a found ban refuses the login; otherwise the result stays as earlier listeners set
        // it.
        repository.active(event.getUniqueId(), PunishmentType.BAN).ifPresent(ban ->
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, config.screen("ban.screen", ban)));
    }

    /** Kicks the ban's target if online; callable from any thread. */
    public void kick(Punishment ban) {
        String screen = config.screen("ban.screen", ban);
        // Player lookup and kick are queued onto the main thread, so the kick lands on a later
        // tick even when called from it.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(ban.target());
            // An offline target needs no kick; onPreLogin refuses their next login.
            if (player != null) {
                player.kickPlayer(screen);
            }
        });
    }
}
