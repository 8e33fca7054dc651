/*
 * Turns a Village into a map of plain strings, numbers, lists and maps that Bukkit's YAML
 * configuration can write, and rebuilds a Village from such a map. The constructor copies the
 * village's state at the moment it is taken; deserialize only wraps the loaded map, and restore
 * turns it back into a Village once the named world exists. Keys go into a LinkedHashMap, so the
 * saved YAML keeps this key order.
 */
package vn.synozo.villageai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

import vn.synozo.villageai.economy.VillagerName;

/**
 * What villages.yml keeps of a village across a restart: its id, world and centre, members,
 * reputation, unlocked upgrades and villager names.
 */
public class VillageSnapshot implements ConfigurationSerializable {

    private final Map<String, Object> data;

    public VillageSnapshot(Village v) {
        data = new LinkedHashMap<>();
        Location c = v.getCenter();
        data.put("id", v.getId().getId());
        data.put("world", c.getWorld().getName());
        data.put("x", c.getX());
        data.put("y", c.getY());
        data.put("z", c.getZ());
        List<String> members = new ArrayList<>();
        // The copy is made while holding the members collection's lock, so code that locks it too
        // can't change it mid-copy.
        synchronized (v.getMembers()) {
            for (UUID m : v.getMembers()) members.add(m.toString());
        }
        data.put("members", members);
        Map<String, Integer> reputation = new LinkedHashMap<>();
        v.getReputation().forEach((p, r) -> reputation.put(p.toString(), r));
        data.put("reputation", reputation);
        data.put("upgrades", v.getUpgradeManager().serialize());
        Map<String, List<String>> names = new LinkedHashMap<>();
        v.getAllVillagerNames().forEach((id, n) ->
                names.put(id.toString(), List.of(n.getFirstName(), n.getLastName(), n.getProfession())));
        data.put("names", names);
    }

    private VillageSnapshot(Map<String, Object> data) { this.data = data; }

    public static VillageSnapshot deserialize(Map<String, Object> data) { return new VillageSnapshot(data); }

    @Override
    public Map<String, Object> serialize() { return data; }

    /**
     * Rebuilds the village, or returns null when its world is not loaded.
     */
    @SuppressWarnings("unchecked")
    public Village restore(Server server) {
        World w = server.getWorld((String) data.get("world"));
        if (w == null) return null;
        // Coordinates are read through Number, so whole numbers loaded as Integer work as well as
        // Double.
        Village v = new Village(new VillageId((String) data.get("id")), new Location(w,
                ((Number) data.get("x")).doubleValue(),
                ((Number) data.get("y")).doubleValue(),
                ((Number) data.get("z")).doubleValue()));
        // Members go straight into the village's own collection; the manager's villager index is
        // not touched here.
        for (String m : (List<String>) data.get("members")) v.getMembers().add(UUID.fromString(m));
        ((Map<String, Number>) data.get("reputation")).forEach((p, r) ->
                v.getReputation().put(UUID.fromString(p), r.intValue()));
        v.getUpgradeManager().deserialize((List<String>) data.get("upgrades"));
        ((Map<String, List<String>>) data.get("names")).forEach((id, n) ->
                v.setVillagerCustomName(UUID.fromString(id), n.get(0), n.get(1), n.get(2)));
        return v;
    }
}
