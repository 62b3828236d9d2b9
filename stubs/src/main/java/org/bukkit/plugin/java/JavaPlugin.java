/** Stand-in for Bukkit's JavaPlugin. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final String name = StandInServer.loading;
    private FileConfiguration config;

    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        return (JavaPlugin) Arrays.stream(Bukkit.getPluginManager().getPlugins())
                .filter(plugin -> plugin.getClass().getClassLoader() == type.getClassLoader()).findFirst().orElseThrow();
    }

    public void onEnable() {}

    public void onDisable() {}

    public final String getName() { return name; }

    public final Server getServer() { return Bukkit.getServer(); }

    public final File getDataFolder() { return new File(getServer().getWorldContainer(), "plugins/" + name); }

    public final Logger getLogger() { return Logger.getLogger(name); }

    public final boolean isEnabled() { return getServer().getPluginManager().isPluginEnabled(name); }

    public final PluginDescriptionFile getDescription() { return new PluginDescriptionFile(name); }

    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists())
            return;
        file.getParentFile().mkdirs();
        try (InputStream in = getResource("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
            var defaults = new YamlConfiguration();
            try (InputStream in = getResource("config.yml")) {
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            config.setDefaults(defaults);
        }
        return config;
    }
}
