package com.cylanor.warrant.exemption;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Answers whether a player holds a permission while they are not on the server, using a permission
 * plugin such as LuckPerms or Vault.
 */
public interface OfflinePermissionLookup {
    /**
     * A lookup that never grants anything; used when neither LuckPerms nor Vault is present. The
     * future is already complete.
     */
    OfflinePermissionLookup NONE = (playerId, permission) -> CompletableFuture.completedFuture(false);

    /** Whether the player holds the permission. */
    CompletableFuture<Boolean> has(UUID playerId, String permission);
}
