package com.cylanor.warrant.command;

import com.cylanor.warrant.PluginConfig;
import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.libs.cloud.CommandManager;
import com.cylanor.warrant.libs.cloud.bukkit.parser.PlayerParser;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** {@code /kick <player> [reason]}: records the kick and disconnects an online player. */
public final class KickCommands {
    private final Plugin plugin;
    private final CommandSupport support;
    private final PluginConfig config;

    public KickCommands(Plugin plugin, CommandSupport support, PluginConfig config) {
        this.plugin = plugin;
        this.support = support;
        this.config = config;
    }

    public void register(CommandManager<CommandSender> manager) {
        manager.command(support.reasoned(manager, manager.commandBuilder("kick")
                        .required("player", PlayerParser.playerParser()))
                .permission("warrant.kick")
                .handler(ctx -> support.execute(ctx, () -> {
                    Player player = ctx.get("player");
                    Punishment kick = support.issue(ctx, player, PunishmentType.KICK, null);
                    if (kick != null) {
                        String screen = config.screen("kick.screen", kick);
                        plugin.getServer().getScheduler().runTask(plugin, () -> player.kickPlayer(screen));
                    }
                })));
    }
}
