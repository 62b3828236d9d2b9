package com.cylanor.warrant.metrics;

import com.cylanor.warrant.libs.bstats.bukkit.Metrics;
import com.cylanor.warrant.libs.bstats.charts.SimplePie;
import com.cylanor.warrant.libs.bstats.charts.SingleLineChart;

import org.bukkit.plugin.java.JavaPlugin;

/** bStats metrics; bStats obeys the owner's {@code plugins/bStats/config.yml}. */
public final class PluginMetrics {
    /** The plugin's id on bStats; this value is not the registered one (see README). */
    public static final int SERVICE_ID = 0;

    /**
     * Static use only.
     */
    private PluginMetrics() {
    }

    public static void start(JavaPlugin plugin, PunishmentCounter counter, String storage, String mode) {
        Metrics metrics = new Metrics(plugin, SERVICE_ID);
        // storage and mode are fixed when metrics start.
        metrics.addCustomChart(new SimplePie("storage_type", () -> storage));
        metrics.addCustomChart(new SimplePie("mode", () -> mode));
        // drain resets the counter, so each bStats submission reports the punishments issued since
        // the previous one.
        metrics.addCustomChart(new SingleLineChart("punishments", counter::drain));
    }
}
