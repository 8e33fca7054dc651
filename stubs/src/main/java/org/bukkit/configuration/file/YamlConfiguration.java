// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through SnakeYAML; a serializable object is written as its map tagged "==" with its class. */
public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            cfg.loadFromMap(new Yaml().load(in));
        } catch (Exception e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e);
        }
        return cfg;
    }

    public void loadFromMap(Object root) {
        // A scalar root leaves the configuration empty with no message, whereas Bukkit reports a
        // top level that is not a map.
        if (root instanceof Map<?, ?> m) m.forEach((k, v) -> map.put(String.valueOf(k), read(v)));
    }

    private static Object read(Object value) {
        if (!(value instanceof Map<?, ?> m)) return value;
        if (m.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
            @SuppressWarnings("unchecked") Map<String, Object> raw = (Map<String, Object>) m;
            return ConfigurationSerialization.deserializeObject(raw);
        }
        MemorySection section = new MemorySection();
        m.forEach((k, v) -> section.set(String.valueOf(k), read(v)));
        return section;
    }

    private static Object write(Object value) {
        if (value instanceof ConfigurationSection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            s.getKeys(false).forEach(k -> out.put(k, write(s.get(k))));
            return out;
        }
        if (value instanceof ConfigurationSerializable s) {
            Map<String, Object> out = new LinkedHashMap<>();
            // This always writes the class name, whereas Bukkit writes the registered alias, which
            // differs when the class declares one.
            out.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, s.getClass().getName());
            s.serialize().forEach((k, v) -> out.put(k, write(v)));
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), write(v)));
            return out;
        }
        if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(v -> out.add(write(v)));
            return out;
        }
        return value;
    }

    @Override
    public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(write(this));
    }
}
