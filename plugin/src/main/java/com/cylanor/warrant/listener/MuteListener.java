package com.cylanor.warrant.listener;

import com.cylanor.warrant.PluginConfig;
import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.cylanor.warrant.storage.ActivePunishmentCache;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/** Silences muted players: their chat and the configured commands are cancelled. */
public final class MuteListener implements Listener {
    private final ActivePunishmentCache cache;
    private final List<String> blockedCommands;
    private final PluginConfig config;
    private final BukkitAudiences audiences;

    public MuteListener(ActivePunishmentCache cache, List<String> blockedCommands, PluginConfig config, BukkitAudiences audiences) {
        this.cache = cache;
        this.blockedCommands = blockedCommands;
        this.config = config;
        this.audiences = audiences;
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // With ignoreCancelled the event arrives uncancelled, so passing false when not muted
        // leaves it as it was.
        event.setCancelled(muted(event.getPlayer()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // "/msg Bob hi" -> "msg"
        String label = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // Labels are compared lowercased and without the slash, so blockedCommands must hold
        // entries like "msg".
        if (blockedCommands.contains(label)) {
            event.setCancelled(muted(event.getPlayer()));
        }
    }

    /** Whether the player is muted now; if so they are told why and until when. */
    private boolean muted(Player player) {
        Punishment mute = cache.get(player.getUniqueId());
        // The cache keeps a mute until quit, so expiry and revocation are checked here; a 1s
        // tempmute stops silencing after a second.
        if (mute == null || mute.revoked() || mute.expired()) {
            return false;
        }
        // The notice repeats on every blocked message.
        audiences.player(player).sendMessage(config.message("mute.notice", config.placeholders(mute)));
        return true;
    }
}
