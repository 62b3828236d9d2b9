package com.cylanor.warrant.command;

import com.cylanor.warrant.PluginConfig;
import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentIssuer;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.api.model.Revocation;
import com.cylanor.warrant.command.parser.ReasonParser;
import com.cylanor.warrant.exemption.ExemptionCheck;
import com.cylanor.warrant.importer.ImportEnforcement;
import com.cylanor.warrant.importer.VanillaBanParser;
import com.cylanor.warrant.libs.cloud.Command;
import com.cylanor.warrant.libs.cloud.CommandManager;
import com.cylanor.warrant.libs.cloud.context.CommandContext;
import com.cylanor.warrant.libs.kyori.adventure.text.Component;
import com.cylanor.warrant.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.cylanor.warrant.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import com.cylanor.warrant.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import com.cylanor.warrant.metrics.PunishmentCounter;
import com.cylanor.warrant.storage.ActivePunishmentCache;
import com.cylanor.warrant.storage.PunishmentRepository;

import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** What every command shares: failure reporting and the one path that issues a punishment. */
public final class CommandSupport {
    private final PunishmentRepository repository;
    private final ActivePunishmentCache cache;
    private final PluginConfig config;
    private final BukkitAudiences audiences;
    private final ExemptionCheck exemptionCheck;
    private final PunishmentCounter counter;
    private final Logger logger;
    /** Caches a new mute of an online target on the main thread, as for imported mutes; bans are kicked by the caller. */
    private final ImportEnforcement enforcement;

    public CommandSupport(PunishmentRepository repository, ActivePunishmentCache cache, PluginConfig config, BukkitAudiences audiences, ExemptionCheck exemptionCheck, PunishmentCounter counter, Logger logger) {
        this.repository = repository;
        this.cache = cache;
        this.config = config;
        this.audiences = audiences;
        this.exemptionCheck = exemptionCheck;
        this.counter = counter;
        this.logger = logger;
        this.enforcement = new ImportEnforcement(JavaPlugin.getProvidingPlugin(CommandSupport.class), cache, ban -> {});
    }

    /** Runs a handler body; a failure is logged in full and the sender is told, never left in silence. */
    public void execute(CommandContext<CommandSender> ctx, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Command failed: " + ctx.rawInput().input(), exception);
            reply(ctx, config.message("command.failed"));
        }
    }

    public void reply(CommandContext<CommandSender> ctx, Component message) {
        audiences.sender(ctx.sender()).sendMessage(message);
    }

    /** Ends a punishing command with the optional reason and the silent flag that may follow it. */
    public Command.Builder<CommandSender> reasoned(CommandManager<CommandSender> manager, Command.Builder<CommandSender> builder) {
        return builder.optional("reason", ReasonParser.reasonParser())
                .flag(manager.flagBuilder("silent").withAliases("s"));
    }

    /**
     * Issues a punishment to the target unless they are exempt: stores and counts it, confirms it to
     * the sender and, unless silent, announces it to everyone. Answers null when refused.
     */
    public Punishment issue(CommandContext<CommandSender> ctx, OfflinePlayer target, PunishmentType type, Instant expiresAt) {
        TagResolver player = Placeholder.unparsed("player", String.valueOf(target.getName()));
        // The offline-player parser accepts any name; only players the server knows are punished.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            reply(ctx, config.message("unknown-player", player));
            return null;
        }
        if (exemptionCheck.isExempt(target.getUniqueId()).join()) {
            reply(ctx, config.message("exempt", player));
            return null;
        }
        Punishment punishment = new Punishment(UUID.randomUUID(), target.getUniqueId(), type,
                new PunishmentIssuer(senderId(ctx.sender()), Instant.now()),
                ctx.<String>optional("reason").orElse(null), expiresAt, null);
        repository.create(punishment);
        counter.increment();
        enforcement.accept(punishment);
        TagResolver placeholders = TagResolver.resolver(player, config.placeholders(punishment));
        reply(ctx, config.message("issued", placeholders));
        boolean silent = ctx.flags().isPresent("silent") || ctx.getOrDefault(ReasonParser.LEADING_SILENT_KEY, false);
        if (!silent) {
            audiences.all().sendMessage(config.message("broadcast." + type.name().toLowerCase(Locale.ROOT), placeholders));
        }
        return punishment;
    }

    /** Revokes the target's active punishments of the type; a lifted mute stops at once. */
    public int revoke(CommandContext<CommandSender> ctx, OfflinePlayer target, PunishmentType type) {
        int revoked = repository.revoke(target.getUniqueId(), type,
                new Revocation(senderId(ctx.sender()), ctx.<String>optional("reason").orElse(null), Instant.now()));
        if (type == PunishmentType.MUTE) {
            cache.remove(target.getUniqueId());
        }
        return revoked;
    }

    private static UUID senderId(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : VanillaBanParser.CONSOLE_ID;
    }
}
