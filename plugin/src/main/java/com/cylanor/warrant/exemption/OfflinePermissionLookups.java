/*
 * Chooses an offline permission backend. LuckPerms is used when that plugin is enabled and its
 * service is registered. Otherwise Vault is used under the same two conditions. If neither is
 * available, NONE is returned, which always answers false.
 */
package com.cylanor.warrant.exemption;

import java.util.concurrent.Executor;

import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

/** Picks the best offline-permission backend the server can provide, LuckPerms first. */
public final class OfflinePermissionLookups {
    /**
     * Private constructor, because the class only holds the static detect method.
     */
    private OfflinePermissionLookups() {}

    /** Prefers LuckPerms, then Vault, then nothing; every backend is a soft dependency. */
    public static OfflinePermissionLookup detect(Server server, Executor mainThread) {
        PluginManager plugins = server.getPluginManager();
        ServicesManager services = server.getServicesManager();
        // An enabled plugin alone is not enough: if its service registration is missing, detection
        // falls through to the next backend.
        if (plugins.isPluginEnabled("LuckPerms")) {
            RegisteredServiceProvider<LuckPerms> luckPerms = services.getRegistration(LuckPerms.class);
            if (luckPerms != null) {
                return new LuckPermsLookup(luckPerms.getProvider());
            }
        }
        if (plugins.isPluginEnabled("Vault")) {
            RegisteredServiceProvider<Permission> vault = services.getRegistration(Permission.class);
            if (vault != null) {
                // Only the Vault backend receives the main-thread executor.
                return new VaultLookup(vault.getProvider(), mainThread);
            }
        }
        return OfflinePermissionLookup.NONE;
    }
}
