package com.cylanor.warrant.command;

import com.cylanor.warrant.api.model.Punishment;
import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.libs.cloud.CommandManager;
import com.cylanor.warrant.libs.cloud.bukkit.parser.OfflinePlayerParser;
import com.cylanor.warrant.listener.WarnListener;
import com.cylanor.warrant.storage.PunishmentRepository;

import org.bukkit.command.CommandSender;

/** {@code /warn <player> [reason]}: a warning shown to its target now, or at their next join. */
public final class WarnCommands {
    private final CommandSupport support;
    private final PunishmentRepository repository;
    private final WarnListener warnListener;

    public WarnCommands(CommandSupport support, PunishmentRepository repository, WarnListener warnListener) {
        this.support = support;
        this.repository = repository;
        this.warnListener = warnListener;
    }

    public void register(CommandManager<CommandSender> manager) {
        manager.command(support.reasoned(manager, manager.commandBuilder("warn")
                        .required("player", OfflinePlayerParser.offlinePlayerParser()))
                .permission("warrant.warn")
                .handler(ctx -> support.execute(ctx, () -> {
                    Punishment warning = support.issue(ctx, ctx.get("player"), PunishmentType.WARN, null);
                    if (warning != null && warnListener.show(warning)) {
                        repository.markDelivered(warning.id());
                    }
                })));
    }
}
