/*
 * Builds a map from lower-cased player names to UUIDs out of the server's offline player list. get
 * schedules snapshot on the main thread with callSyncMethod and blocks on the future. It is meant
 * for other threads, since blocking the main thread would make it wait on itself.
 */
package com.cylanor.warrant.importer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Snapshot of locally known Bukkit players, taken on the main server thread.
 */
public final class ServerKnownPlayers implements Supplier<Map<String, UUID>> {
	private final Plugin plugin;

	public ServerKnownPlayers(final Plugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public Map<String, UUID> get() {
		try {
			return this.plugin.getServer().getScheduler().callSyncMethod(this.plugin, this::snapshot).get();
		} catch (final InterruptedException exception) {
			// Restores the interrupt flag before turning the interruption into an unchecked
			// exception.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while reading known players", exception);
		} catch (final ExecutionException exception) {
			// Unwraps the future's wrapper so the snapshot's own error becomes the cause.
			throw new IllegalStateException("Could not read known players", exception.getCause());
		}
	}

	private Map<String, UUID> snapshot() {
		var players = new HashMap<String, UUID>();
		for (OfflinePlayer player : this.plugin.getServer().getOfflinePlayers()) {
			// Nameless players are left out, and putIfAbsent keeps the first player met when two
			// names differ only by case.
			if (player.getName() != null)
				players.putIfAbsent(player.getName().toLowerCase(Locale.ROOT), player.getUniqueId());
		}
		return players;
	}
}
