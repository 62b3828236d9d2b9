package com.cylanor.warrant.exemption;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Whether a target holds {@code warrant.exempt} and so cannot be punished. */
public final class ExemptionCheck {
    public static final String PERMISSION = "warrant.exempt";

    private final OfflinePermissionLookup offlineLookup;
    private final Executor mainThread;

    public ExemptionCheck(OfflinePermissionLookup offlineLookup, Executor mainThread) {
        this.offlineLookup = offlineLookup;
        this.mainThread = mainThread;
    }

    /** An online player is asked on the main thread; an offline one through the permission plugin. */
    public CompletableFuture<Boolean> isExempt(UUID target) {
        return CompletableFuture.supplyAsync(() -> Bukkit.getPlayer(target), mainThread)
                .thenCompose(player -> player != null
                        ? CompletableFuture.completedFuture(player.hasPermission(PERMISSION))
                        : offlineLookup.has(target, PERMISSION));
    }
}
