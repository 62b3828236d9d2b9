/** Stand-in for Bukkit's FileConfiguration: YAML read by dotted paths. */
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class FileConfiguration {
    Map<String, Object> root = new LinkedHashMap<>();
    Map<String, Object> defaults = new LinkedHashMap<>();

    private static Object find(Object node, String path) {
        for (String key : path.split("\\."))
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        return node;
    }

    // As in Bukkit, only getters without an explicit default fall back to the defaults.
    private Object get(String path) {
        Object value = find(root, path);
        return value != null ? value : find(defaults, path);
    }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults.root; }

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public boolean isSet(String path) { return find(root, path) != null; }

    public String getString(String path) { return getString(path, Objects.toString(find(defaults, path), null)); }

    public String getString(String path, String def) {
        Object value = find(root, path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean value && value; }

    public boolean getBoolean(String path, boolean def) { return find(root, path) instanceof Boolean value ? value : def; }

    public int getInt(String path, int def) { return find(root, path) instanceof Number value ? value.intValue() : def; }

    public long getLong(String path, long def) { return find(root, path) instanceof Number value ? value.longValue() : def; }

    /**
     * Returns an unmodifiable list and stringifies every item; Bukkit returns a mutable list and
     * drops items that are not strings or primitives.
     */
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
