// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths; a path missing here is looked up in the defaults. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(c -> keys.add(k + "." + c));
        });
        return keys;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) { return get(path, defaults == null ? null : defaults.get(path)); }

    /**
     * An empty path is looked up here as a key, unlike Bukkit, which returns the section itself.
     */
    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection s
                ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(map.get(head) instanceof ConfigurationSection)) map.put(head, new MemorySection());
        ((ConfigurationSection) map.get(head)).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold the section, this stub returns the defaults' own section.
        // Bukkit instead creates a new section at the path.
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    @Override
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    @Override
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
}
