package com.cylanor.warrant.listener;

import com.cylanor.warrant.PluginConfig;
import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.cylanor.warrant.storage.PunishmentRepository;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Shows warnings to their target: at once when online, else once at their next join. */
public final class WarnListener implements Listener {
    private final PunishmentRepository repository;
    private final PluginConfig config;
    private final BukkitAudiences audiences;

    public WarnListener(PunishmentRepository repository, PluginConfig config, BukkitAudiences audiences) {
        this.repository = repository;
        this.config = config;
        this.audiences = audiences;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Warnings come oldest first, so they are shown in the order issued.
        for (Punishment warning : repository.undeliveredWarnings(event.getPlayer().getUniqueId())) {
            if (show(warning)) {
                // Marked only after showing; an unshown warning stays queued for the next join.
                repository.markDelivered(warning.id());
            }
        }
    }

    /** Shows the warning if its target is online; false when it has to wait for their next join. */
    public boolean show(Punishment warning) {
        Player player = Bukkit.getPlayer(warning.target());
        if (player == null) {
            // False tells the caller the target was offline; onJoin tries again at their next
            // join.
            return false;
        }
        audiences.player(player).sendMessage(config.message("warn.notice", config.placeholders(warning)));
        return true;
    }
}
