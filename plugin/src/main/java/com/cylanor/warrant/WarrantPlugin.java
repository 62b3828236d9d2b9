/*
 * Wires the standalone plugin when it is enabled. It opens an H2 repository in the data folder,
 * loads the config and creates one active-punishment cache. It then registers the cache-loading,
 * mute, warn and ban listeners, starts metrics and registers the punishment, timed, warn, kick and
 * import commands on a Cloud command manager. The repository, cache, config and audiences are
 * single instances shared by the listeners and commands. onDisable closes the audiences.
 */
package com.cylanor.warrant;

import com.cylanor.warrant.api.model.PunishmentType;
import com.cylanor.warrant.command.CommandSupport;
import com.cylanor.warrant.command.ImportCommands;
import com.cylanor.warrant.command.KickCommands;
import com.cylanor.warrant.command.PunishmentCommands;
import com.cylanor.warrant.command.TimedPunishmentCommands;
import com.cylanor.warrant.command.WarnCommands;
import com.cylanor.warrant.exemption.ExemptionCheck;
import com.cylanor.warrant.exemption.OfflinePermissionLookups;
import com.cylanor.warrant.importer.ImportEnforcement;
import com.cylanor.warrant.importer.ImportSources;
import com.cylanor.warrant.importer.LegacyH2;
import com.cylanor.warrant.importer.PunishmentImporter;
import com.cylanor.warrant.importer.ServerKnownPlayers;
import com.cylanor.warrant.libs.cloud.execution.ExecutionCoordinator;
import com.cylanor.warrant.libs.cloud.paper.LegacyPaperCommandManager;
import com.cylanor.warrant.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.cylanor.warrant.libs.kyori.adventure.text.minimessage.MiniMessage;
import com.cylanor.warrant.listener.BanListener;
import com.cylanor.warrant.listener.CacheLoadListener;
import com.cylanor.warrant.listener.MuteListener;
import com.cylanor.warrant.listener.WarnListener;
import com.cylanor.warrant.metrics.PluginMetrics;
import com.cylanor.warrant.metrics.PunishmentCounter;
import com.cylanor.warrant.storage.ActivePunishmentCache;
import com.cylanor.warrant.storage.H2PunishmentRepository;
import com.cylanor.warrant.storage.PunishmentRepository;

import java.sql.SQLException;
import java.util.concurrent.Executor;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Standalone composition root: builds the storage layer, pre-login enforcement, and commands.
 */
public class WarrantPlugin extends JavaPlugin {
    private BukkitAudiences adventure;

    @Override
    public void onEnable() {
        // Created first because the listeners and commands built below each receive it.
        adventure = BukkitAudiences.create(this);
        PunishmentRepository repository;
        try {
            repository = new H2PunishmentRepository(getDataFolder());
        } catch (SQLException exception) {
            // Rethrown unchecked so enabling fails at this point and none of the listeners or
            // commands below are registered.
            throw new RuntimeException(exception);
        }
        PluginConfig config = new PluginConfig(this, MiniMessage.miniMessage());
        ActivePunishmentCache cache = new ActivePunishmentCache();
        // Kept in a variable because its kick method is reused as the ban callback for the timed
        // commands and for import enforcement.
        var banListener = new BanListener(this, repository, config);
        // Kept in a variable because the same instance is registered as a listener and also handed
        // to WarnCommands.
        var warnListener = new WarnListener(repository, config, adventure);
        getServer().getPluginManager().registerEvents(
                new CacheLoadListener(this, repository, cache, config), this);
        getServer().getPluginManager().registerEvents(
                new MuteListener(cache, config.blockedMuteCommands(), config, adventure), this);
        getServer().getPluginManager().registerEvents(warnListener, this);
        getServer().getPluginManager().registerEvents(banListener, this);
        var counter = new PunishmentCounter();
        PluginMetrics.start(this, counter, "H2", "standalone");
        // Runs each submitted task on the server's main thread through the Bukkit scheduler; both
        // the exemption check and the permission backend detection receive it.
        Executor mainThread = task -> getServer().getScheduler().runTask(this, task);
        CommandSupport support = new CommandSupport(repository, cache, config, adventure,
                new ExemptionCheck(OfflinePermissionLookups.detect(getServer(), mainThread), mainThread), counter, getLogger());
        // With the async coordinator, command handlers are not run on the thread that dispatched
        // the command.
        var manager = LegacyPaperCommandManager.<CommandSender>createNative(
                this, ExecutionCoordinator.asyncCoordinator());
        new PunishmentCommands(adventure, repository, config, support).register(manager);
        var timedCommands = new TimedPunishmentCommands(support, repository, config);
        // Mutes get an empty callback, while bans kick the target through the ban listener.
        timedCommands.register(manager, PunishmentType.MUTE, mute -> {});
        timedCommands.register(manager, PunishmentType.BAN, banListener::kick);
        new WarnCommands(support, repository, warnListener).register(manager);
        new KickCommands(this, support, config).register(manager);
        PunishmentImporter importer = new PunishmentImporter(
                repository, new ImportEnforcement(this, cache, banListener::kick), getLogger());
        // DriverManager hands a driver only to callers whose class loader loaded it; loading the
        // class registers this jar's PostgreSQL driver for the LiteBans and LibertyBans imports.
        org.postgresql.Driver.isRegistered();
        // Import data is looked up under the world container and the plugins folder, which is the
        // data folder's parent. The legacy H2 driver is kept in the data folder's lib directory
        // and uses the download location and checksum constants.
        ImportSources importSources = new ImportSources(
                getServer().getWorldContainer(), getDataFolder().getParentFile(),
                new LegacyH2(
                        getDataFolder().toPath().resolve("lib"),
                        LegacyH2.MAVEN_CENTRAL,
                        LegacyH2.SHA256),
                new ServerKnownPlayers(this),
                getLogger());
        new ImportCommands(
                adventure, config, support, importer, importSources, getLogger()).register(manager);
    }

    @Override
    public void onDisable() {
        // The null check lets this run safely when enabling failed before the audiences existed,
        // and also on a repeated disable.
        if (adventure != null) {
            adventure.close();
            adventure = null;
        }
    }
}
