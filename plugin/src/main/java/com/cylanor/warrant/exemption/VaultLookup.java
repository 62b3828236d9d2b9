package com.cylanor.warrant.exemption;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;

/** Offline permissions through Vault; its permission plugins expect to be called on the main thread. */
public final class VaultLookup implements OfflinePermissionLookup {
    private final Permission permission;
    private final Executor mainThread;

    public VaultLookup(Permission permission, Executor mainThread) {
        this.permission = permission;
        this.mainThread = mainThread;
    }

    @Override
    public CompletableFuture<Boolean> has(UUID playerId, String permission) {
        // A null world asks for the player's global permission.
        return CompletableFuture.supplyAsync(
                () -> this.permission.playerHas(null, Bukkit.getOfflinePlayer(playerId), permission), mainThread);
    }
}
