/** Stand-in for Bukkit's YamlConfiguration, over SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    // As in Bukkit, a missing or broken file gives an empty configuration.
    public static YamlConfiguration loadConfiguration(File file) {
        var config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
        }
        return config;
    }

    public YamlConfigurationOptions options() { return options; }

    public void load(File file) throws IOException, InvalidConfigurationException { loadFromString(Files.readString(file.toPath())); }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        try {
            Object tree = new Yaml().load(contents);
            root = tree == null ? new LinkedHashMap<>() : (Map<String, Object>) tree;
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    public void save(File file) throws IOException {
        // Defaults merge at the top level only, so a root section hides its default keys; Bukkit
        // merges nested keys.
        var tree = new LinkedHashMap<>(root);
        if (options.copyDefaults)
            defaults.forEach(tree::putIfAbsent);
        var dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n\n";
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), header + new Yaml(dumper).dump(tree));
    }
}
