package vn.synozo.villageai;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Villager;

/**
 * Holds every village, which village each villager and each golem belongs to, and founds villages
 * for villagers that belong to none.
 */
public class VillageManager {

    /**
     * Concurrent maps let save and placeholder code read while the tick task changes them.
     */
    private final Map<VillageId, Village> villages = new ConcurrentHashMap<>();
    private final Map<UUID, VillageId> villagerIndex = new ConcurrentHashMap<>();
    private final Map<UUID, Village> golemIndex = new ConcurrentHashMap<>();
    // Set while villages.yml is being restored, so no village is founded twice meanwhile.
    private volatile boolean loading;

    public void tick() {
        for (Village v : villages.values()) v.tick(this);
    }

    public int getVillageCount() { return villages.size(); }

    /**
     * A copy, so callers can loop over it while villages are founded or restored.
     */
    public Collection<Village> getAllVillages() { return List.copyOf(villages.values()); }

    public void clear() {
        // Each village cleans up while the indexes still hold its entries, then all maps are
        // emptied.
        for (Village v : villages.values()) v.cleanup(this);
        villages.clear();
        villagerIndex.clear();
        golemIndex.clear();
    }

    /**
     * The nearest village in the location's world whose centre lies within village.check_radius,
     * else null.
     */
    public Village getNearestVillage(Location loc) {
        int radius = VillageAIPlugin.getInstance().getConfig().getInt("village.check_radius", 64);
        Village nearest = null;
        // Squared distances spare a square root; the default radius 64 gives 4096, and a centre
        // exactly on the radius still counts.
        double best = (double) radius * radius;
        for (Village v : villages.values()) {
            // Worlds are compared by identity; a village in another world is never nearest.
            if (v.getCenter().getWorld() != loc.getWorld()) continue;
            double d = v.getCenter().distanceSquared(loc);
            // On a tie, the village visited later wins.
            if (d <= best) { best = d; nearest = v; }
        }
        return nearest;
    }

    public void addVillagerToVillage(VillageId id, UUID villager) { villagerIndex.put(villager, id); }

    public void removeVillagerFromVillage(UUID villager) { villagerIndex.remove(villager); }

    /** The village the villager is a member of, or null. */
    public Village getVillageOf(UUID villager) {
        VillageId id = villagerIndex.get(villager);
        return id == null ? null : villages.get(id);
    }

    public void registerGolem(UUID golem, Village village) { golemIndex.put(golem, village); }

    public void removeGolem(UUID golem) { golemIndex.remove(golem); }

    /** The village the golem defends, or null. */
    public Village getGolemVillage(UUID golem) { return golemIndex.get(golem); }

    public void restoreVillage(Village v) {
        villages.put(v.getId(), v);
        // Only members are indexed here; golems are not restored into the golem index.
        for (UUID member : v.getMembers()) villagerIndex.put(member, v.getId());
    }

    public void setLoading(boolean loading) { this.loading = loading; }

    /**
     * A villager that is no member joins the nearest village, or founds one centred on its block.
     */
    public void handleVillager(Villager villager) {
        // While loading, the villager joins nothing and stays unindexed until it is handled again.
        if (loading || villagerIndex.containsKey(villager.getUniqueId())) return;
        Village village = getNearestVillage(villager.getLocation());
        if (village == null) {
            // The block's location gives whole-number coordinates, so a villager at x 2.3 founds a
            // centre at 2.0.
            village = new Village(newId(), villager.getLocation().getBlock().getLocation());
            villages.put(village.getId(), village);
        }
        village.addMember(villager);
    }

    private VillageId newId() {
        // Starts at size + 1 and skips taken ids: with village-1 and village-3 kept, size 2 tries
        // village-3, then takes village-4.
        int n = villages.size() + 1;
        while (villages.containsKey(new VillageId("village-" + n))) n++;
        return new VillageId("village-" + n);
    }
}
