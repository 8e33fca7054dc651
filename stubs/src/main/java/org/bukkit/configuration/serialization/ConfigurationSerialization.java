// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.configuration.serialization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registered classes come back from their map through a static deserialize(Map) or valueOf(Map). */
public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> classes = new ConcurrentHashMap<>();

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        classes.put(clazz.getName(), clazz);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Class<? extends ConfigurationSerializable> clazz = classes.get(String.valueOf(args.get(SERIALIZED_TYPE_KEY)));
        if (clazz == null) throw new IllegalArgumentException("Unknown serialized type " + args.get(SERIALIZED_TYPE_KEY));
        for (String name : new String[] {"deserialize", "valueOf"}) {
            try {
                return clazz.cast(clazz.getMethod(name, Map.class).invoke(null, args));
            } catch (NoSuchMethodException e) {
                // try the next factory
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot deserialize " + clazz.getName(), e.getCause());
            }
        }
        // No constructor taking the Map is tried here, unlike Bukkit, which falls back to one.
        throw new IllegalArgumentException(clazz.getName() + " has no deserialize(Map)");
    }
}
