package com.cylanor.warrant.command;

import com.cylanor.warrant.PluginConfig;
import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.libs.cloud.CommandManager;
import com.cylanor.warrant.libs.cloud.bukkit.parser.OfflinePlayerParser;
import com.cylanor.warrant.libs.cloud.context.CommandContext;
import com.cylanor.warrant.libs.cloud.parser.standard.DurationParser;
import com.cylanor.warrant.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import com.cylanor.warrant.storage.PunishmentRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** {@code /ban}, {@code /tempban}, {@code /mute} and {@code /tempmute}: one permanent and one timed command per type. */
public final class TimedPunishmentCommands {
    private final CommandSupport support;
    private final PunishmentRepository repository;
    private final PluginConfig config;

    public TimedPunishmentCommands(CommandSupport support, PunishmentRepository repository, PluginConfig config) {
        this.support = support;
        this.repository = repository;
        this.config = config;
    }

    /** Registers the type's two commands; onIssued receives each punishment they issue. */
    public void register(CommandManager<CommandSender> manager, PunishmentType type, Consumer<Punishment> onIssued) {
        String name = type.name().toLowerCase(Locale.ROOT);
        manager.command(support.reasoned(manager, manager.commandBuilder(name)
                        .required("player", OfflinePlayerParser.offlinePlayerParser()))
                .permission("warrant." + name)
                .handler(ctx -> support.execute(ctx, () -> issue(ctx, type, null, onIssued))));
        manager.command(support.reasoned(manager, manager.commandBuilder("temp" + name)
                        .required("player", OfflinePlayerParser.offlinePlayerParser())
                        .required("duration", DurationParser.durationParser()))
                .permission("warrant.temp" + name)
                .handler(ctx -> support.execute(ctx, () ->
                        issue(ctx, type, Instant.now().plus(ctx.<Duration>get("duration")), onIssued))));
    }

    private void issue(CommandContext<CommandSender> ctx, PunishmentType type, Instant expiresAt, Consumer<Punishment> onIssued) {
        OfflinePlayer target = ctx.get("player");
        // One active punishment of a type at a time; lift it before issuing another.
        if (repository.active(target.getUniqueId(), type).isPresent()) {
            support.reply(ctx, config.message("already." + type.name().toLowerCase(Locale.ROOT),
                    Placeholder.unparsed("player", String.valueOf(target.getName()))));
            return;
        }
        Punishment punishment = support.issue(ctx, target, type, expiresAt);
        if (punishment != null) {
            onIssued.accept(punishment);
        }
    }
}
