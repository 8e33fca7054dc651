// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection getConfigurationSection(String path);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);
}
