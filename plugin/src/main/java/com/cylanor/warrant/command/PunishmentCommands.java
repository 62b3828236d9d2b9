package com.cylanor.warrant.command;

import com.cylanor.warrant.PluginConfig;
import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.api.model.Revocation;
import com.cylanor.warrant.libs.cloud.CommandManager;
import com.cylanor.warrant.libs.cloud.bukkit.parser.OfflinePlayerParser;
import com.cylanor.warrant.libs.cloud.context.CommandContext;
import com.cylanor.warrant.libs.cloud.parser.standard.StringParser;
import com.cylanor.warrant.libs.kyori.adventure.audience.Audience;
import com.cylanor.warrant.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.cylanor.warrant.libs.kyori.adventure.text.Component;
import com.cylanor.warrant.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import com.cylanor.warrant.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import com.cylanor.warrant.storage.PunishmentRepository;

import java.util.List;
import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** {@code /unban}, {@code /unmute} and {@code /punish history}. */
public final class PunishmentCommands {
    private final BukkitAudiences audiences;
    private final PunishmentRepository repository;
    private final PluginConfig config;
    private final CommandSupport support;

    public PunishmentCommands(BukkitAudiences audiences, PunishmentRepository repository, PluginConfig config, CommandSupport support) {
        this.audiences = audiences;
        this.repository = repository;
        this.config = config;
        this.support = support;
    }

    public void register(CommandManager<CommandSender> manager) {
        for (PunishmentType type : List.of(PunishmentType.BAN, PunishmentType.MUTE)) {
            String name = "un" + type.name().toLowerCase(Locale.ROOT);
            manager.command(manager.commandBuilder(name)
                    .required("player", OfflinePlayerParser.offlinePlayerParser())
                    .optional("reason", StringParser.greedyStringParser())
                    .permission("warrant." + name)
                    .handler(ctx -> support.execute(ctx, () -> revoke(ctx, type))));
        }
        manager.command(manager.commandBuilder("punish").literal("history")
                .required("player", OfflinePlayerParser.offlinePlayerParser())
                .permission("warrant.history")
                .handler(ctx -> support.execute(ctx, () -> history(ctx))));
    }

    private void revoke(CommandContext<CommandSender> ctx, PunishmentType type) {
        OfflinePlayer target = ctx.get("player");
        TagResolver placeholders = TagResolver.resolver(
                Placeholder.unparsed("player", String.valueOf(target.getName())),
                Placeholder.unparsed("type", type.name().toLowerCase(Locale.ROOT)));
        boolean revoked = support.revoke(ctx, target, type) > 0;
        support.reply(ctx, config.message(revoked ? "revoked" : "not-punished", placeholders));
    }

    private void history(CommandContext<CommandSender> ctx) {
        OfflinePlayer target = ctx.get("player");
        Audience audience = audiences.sender(ctx.sender());
        TagResolver player = Placeholder.unparsed("player", String.valueOf(target.getName()));
        List<Punishment> records = repository.history(target.getUniqueId());
        audience.sendMessage(config.message(records.isEmpty() ? "history.empty" : "history.header", player));
        for (Punishment punishment : records) {
            audience.sendMessage(config.message("history.entry", config.placeholders(punishment),
                    Placeholder.component("state", state(punishment))));
        }
    }

    private Component state(Punishment punishment) {
        Revocation revocation = punishment.revocation();
        if (revocation != null) {
            return config.message("history.revoked",
                    Placeholder.unparsed("revoker", config.name(revocation.by())),
                    Placeholder.unparsed("revoke-reason", config.reason(revocation.reason())));
        }
        return config.message(punishment.expired() ? "history.expired" : "history.active");
    }
}
