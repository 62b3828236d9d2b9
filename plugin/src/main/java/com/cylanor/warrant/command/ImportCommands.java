/*
 * Registers /punish import <source> with an optional --dry-run flag behind the warrant.import
 * permission. The handler runs through CommandSupport.execute. It reads every batch for the chosen
 * source, passes each batch to the importer and sums the resulting reports. Progress updates and
 * the final totals are sent to the sender. Player senders are refused, so only non-player senders
 * can run an import.
 */
package com.cylanor.warrant.command;

import com.cylanor.warrant.PluginConfig;
import com.cylanor.warrant.importer.ImportReport;
import com.cylanor.warrant.importer.ImportSource;
import com.cylanor.warrant.importer.ImportSources;
import com.cylanor.warrant.importer.PunishmentImporter;
import com.cylanor.warrant.importer.SourceBatch;
import com.cylanor.warrant.libs.cloud.CommandManager;
import com.cylanor.warrant.libs.cloud.context.CommandContext;
import com.cylanor.warrant.libs.cloud.parser.standard.EnumParser;
import com.cylanor.warrant.libs.kyori.adventure.audience.Audience;
import com.cylanor.warrant.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.cylanor.warrant.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /punish import <source>}: the batch import with live progress for the admin. */
public final class ImportCommands {
    private final BukkitAudiences audiences;
    private final PluginConfig config;
    private final CommandSupport support;
    private final PunishmentImporter importer;
    private final ImportSources sources;
    private final Logger logger;

    public ImportCommands(BukkitAudiences audiences, PluginConfig config, CommandSupport support, PunishmentImporter importer, ImportSources sources, Logger logger) {
        this.audiences = audiences;
        this.config = config;
        this.support = support;
        this.importer = importer;
        this.sources = sources;
        this.logger = logger;
    }

    public void register(CommandManager<CommandSender> manager) {
        manager.command(manager.commandBuilder("punish").literal("import")
                .required("source", EnumParser.enumParser(ImportSource.class))
                .flag(manager.flagBuilder("dry-run"))
                .permission("warrant.import")
                .handler(ctx -> support.execute(ctx, () -> importFrom(ctx))));
    }

    private void importFrom(CommandContext<CommandSender> ctx) {
        Audience audience = audiences.sender(ctx.sender());
        // A player sender only receives the console-only message; no source data is read.
        if (ctx.sender() instanceof Player) {
            audience.sendMessage(config.message("import.console-only"));
            return;
        }
        ImportSource source = ctx.get("source");
        boolean dryRun = ctx.flags().isPresent("dry-run");
        List<SourceBatch> batches;
        try {
            // Any IOException, SQLException or RuntimeException here is logged with the source
            // name, and the sender gets the read-failed message. No batch is imported after a read
            // failure.
            batches = sources.read(source);
        } catch (IOException | SQLException | RuntimeException exception) {
            logger.log(Level.SEVERE, "Could not read " + source + " data", exception);
            audience.sendMessage(config.message("import.read-failed"));
            return;
        }
        // Starts at zero and adds each batch's report, so the final message shows totals across
        // all batches. For example, batches importing 3 and 5 records report 8. With no batches,
        // all three counts stay 0.
        ImportReport report = new ImportReport(0, 0, 0);
        for (SourceBatch batch : batches) {
            // The progress total is the record count of the current batch, not of all batches.
            // With batches of 100 and 50 records, the second batch reports progress against 50.
            report = report.plus(importer.run(batch.source(), batch.batch(), dryRun, processed ->
                    audience.sendMessage(config.message("import.progress",
                            Placeholder.unparsed("processed", String.valueOf(processed)),
                            Placeholder.unparsed("total", String.valueOf(batch.batch().records().size()))))));
        }
        // A dry run only changes the message key; both messages get the same three counts.
        audience.sendMessage(config.message(dryRun ? "import.dry-run-report" : "import.report",
                Placeholder.unparsed("imported", String.valueOf(report.imported())),
                Placeholder.unparsed("skipped", String.valueOf(report.skipped())),
                Placeholder.unparsed("failed", String.valueOf(report.failed()))));
    }
}
