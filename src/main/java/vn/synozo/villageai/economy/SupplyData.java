/*
 * Tracks per-material supply and demand counters for a village economy in two concurrent maps.
 * Updates add to the stored value, while consume and fulfil subtract but floor at zero. Readers
 * see a missing material as zero.
 */
package vn.synozo.villageai.economy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

public class SupplyData {
    private final Map<Material, Integer> itemSupply = new ConcurrentHashMap<>();
    private final Map<Material, Integer> itemDemand = new ConcurrentHashMap<>();

    public void updateSupply(Material item, int amount) {
        // merge adds to an existing count, or inserts the amount when the material is new; a
        // negative amount lowers the count.
        itemSupply.merge(item, amount, Integer::sum);
    }

    public void updateDemand(Material item, int amount) {
        itemDemand.merge(item, amount, Integer::sum);
    }

    public int getSupply(Material item) {
        return itemSupply.getOrDefault(item, 0);
    }

    public int getDemand(Material item) {
        return itemDemand.getOrDefault(item, 0);
    }

    // Tiêu thụ supply (không giảm xuống dưới 0)
    public void consumeSupply(Material item, int amount) {
        int currentSupply = getSupply(item);
        // For example, consuming 8 from a supply of 5 stores 0 rather than -3.
        if (currentSupply >= amount) {
            itemSupply.put(item, currentSupply - amount);
        } else {
            itemSupply.put(item, 0);
        }
    }

    // Đáp ứng demand (không giảm xuống dưới 0)
    public void fulfillDemand(Material item, int amount) {
        int currentDemand = getDemand(item);
        if (currentDemand >= amount) {
            itemDemand.put(item, currentDemand - amount);
        } else {
            itemDemand.put(item, 0);
        }
    }

    public Map<Material, Integer> getAllSupply() {
        // Returns a new map, so changes to the result do not touch the live counters.
        return new ConcurrentHashMap<>(itemSupply);
    }

    public Map<Material, Integer> getAllDemand() {
        return new ConcurrentHashMap<>(itemDemand);
    }

    public void clear() {
        itemSupply.clear();
        itemDemand.clear();
    }
}
