/*
 * Tracks how many of each material every player has put toward each village upgrade, and which
 * upgrades are unlocked. contribute adds to one player's tally, then checkUnlocked pools all
 * players' tallies with getTotalContributions and compares them with the configured costs from
 * getRequirements; meeting every cost marks the upgrade unlocked. takeContributionFromPlayer
 * removes only the still-missing amounts from an inventory and returns them, recording nothing
 * itself. serialize and deserialize persist only the unlocked names.
 */
package vn.synozo.villageai.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vn.synozo.villageai.VillageAIPlugin;

public class UpgradeManager {

    // upgrade -> player uuid -> contributed materials
    private final Map<VillageUpgrade, Map<UUID, Map<Material, Integer>>> contributions
            = new ConcurrentHashMap<>();

    // upgrades that have been unlocked
    private final Set<VillageUpgrade> unlockedUpgrades = ConcurrentHashMap.newKeySet();

    public UpgradeManager() {
        // Every constant gets an empty map up front, so contributions.get(upgrade) in contribute
        // and getTotalContributions never returns null.
        for (VillageUpgrade u : VillageUpgrade.values()) {
            contributions.put(u, new ConcurrentHashMap<>());
        }
    }

    /**
     * Player contributes materials toward an upgrade.
     *
     * @return true if the upgrade is now fully funded and unlocked
     */
    public boolean contribute(Player player, VillageUpgrade upgrade,
                              Material material, int amount) {
        // Once unlocked, the contribution is not recorded and false is returned, so true comes
        // back only on the call that completes the funding.
        if (unlockedUpgrades.contains(upgrade)) return false; // already unlocked

        Map<UUID, Map<Material, Integer>> upgradeMap = contributions.get(upgrade);
        // The player's map is created on first use; merge adds to any earlier amount, so 30 stone
        // then 20 stone gives 50.
        upgradeMap
                .computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>())
                .merge(material, amount, Integer::sum);

        // Check if all requirements are met
        return checkUnlocked(upgrade);
    }

    private boolean checkUnlocked(VillageUpgrade upgrade) {
        // Keeps an already unlocked upgrade from reporting true a second time.
        if (unlockedUpgrades.contains(upgrade)) return false;

        Map<Material, Integer> required = getRequirements(upgrade);
        Map<Material, Integer> total = getTotalContributions(upgrade);

        // Materials outside the requirements are counted but never checked; with WALL defaults,
        // 130 stone and 10 iron fail on iron because 10 < 16.
        for (Map.Entry<Material, Integer> req : required.entrySet()) {
            if (total.getOrDefault(req.getKey(), 0) < req.getValue()) return false;
        }

        // Reached only when every required material is met.
        unlockedUpgrades.add(upgrade);
        return true;
    }

    public Map<Material, Integer> getTotalContributions(VillageUpgrade upgrade) {
        Map<Material, Integer> total = new HashMap<>();
        // Sums across all players into a new map, so players A with 50 stone and B with 80 give
        // 130; callers may change the result freely.
        for (Map<Material, Integer> playerMap : contributions.get(upgrade).values()) {
            playerMap.forEach((mat, amt) -> total.merge(mat, amt, Integer::sum));
        }
        return total;
    }

    public boolean hasUpgrade(VillageUpgrade upgrade) {
        return unlockedUpgrades.contains(upgrade);
    }

    public Set<VillageUpgrade> getUnlockedUpgrades() {
        // Read-only view backed by the live set, so later unlocks show through it.
        return Collections.unmodifiableSet(unlockedUpgrades);
    }

    public void unlockUpgrade(VillageUpgrade upgrade) {
        unlockedUpgrades.add(upgrade);
    }

    /**
     * Contributions are kept, so the next contribute re-checks the retained totals and may unlock
     * the upgrade again at once.
     */
    public void removeUpgrade(VillageUpgrade upgrade) {
        unlockedUpgrades.remove(upgrade);
    }

    /**
     * Returns the material cost for a given upgrade, read from
     * config.yml (upgrades.wall.cost_stone, etc.).
     */
    public Map<Material, Integer> getRequirements(VillageUpgrade upgrade) {
        // Costs are read at each call, with the given defaults when a key is absent; insertion
        // order decides the material order in takeContributionFromPlayer.
        FileConfiguration cfg = VillageAIPlugin.getInstance().getConfig();
        Map<Material, Integer> req = new LinkedHashMap<>();

        switch (upgrade) {
            case WALL -> {
                req.put(Material.STONE, cfg.getInt("upgrades.wall.cost_stone", 128));
                req.put(Material.IRON_INGOT, cfg.getInt("upgrades.wall.cost_iron_ingot", 16));
            }
            case WATCHTOWER -> {
                req.put(Material.OAK_PLANKS, cfg.getInt("upgrades.watchtower.cost_oak_planks", 64));
                req.put(Material.STONE, cfg.getInt("upgrades.watchtower.cost_stone", 32));
            }
            case GRANARY -> {
                req.put(Material.WHEAT, cfg.getInt("upgrades.granary.cost_wheat", 128));
                req.put(Material.OAK_PLANKS, cfg.getInt("upgrades.granary.cost_oak_planks", 32));
            }
            case FORGE -> {
                req.put(Material.IRON_INGOT, cfg.getInt("upgrades.forge.cost_iron_ingot", 64));
                req.put(Material.COAL, cfg.getInt("upgrades.forge.cost_coal", 32));
            }
        }
        return req;
    }

    /** Serialise unlocked upgrades for saving. */
    public List<String> serialize() {
        List<String> list = new ArrayList<>();
        // Iteration order of the concurrent set is not fixed, so the list order may vary.
        for (VillageUpgrade u : unlockedUpgrades) list.add(u.name());
        return list;
    }

    public void deserialize(List<String> data) {
        // Adds to the current set without clearing it; names that are not exact constant names are
        // skipped through the caught exception.
        for (String s : data) {
            try { unlockedUpgrades.add(VillageUpgrade.valueOf(s)); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Removes from the player's inventory as much of each required material
     * as is still needed for the upgrade.
     *
     * @return the amounts taken per material
     */
    public Map<Material, Integer> takeContributionFromPlayer(Player player,
                                                             VillageUpgrade upgrade) {
        Map<Material, Integer> required = getRequirements(upgrade);
        Map<Material, Integer> total = getTotalContributions(upgrade);

        // Only take what is still missing from the total contributions
        Map<Material, Integer> taken = new HashMap<>();
        for (Map.Entry<Material, Integer> req : required.entrySet()) {
            Material mat = req.getKey();
            // Based on the pooled totals: WALL needs 128 stone, 100 given leaves 28, and a player
            // holding 40 loses 28.
            int stillNeeded = req.getValue() - total.getOrDefault(mat, 0);
            // Materials already fully funded are not taken at all.
            if (stillNeeded <= 0) continue;
            int inInv = countMaterial(player, mat);
            int toTake = Math.min(inInv, stillNeeded);
            if (toTake > 0) {
                removeMaterial(player, mat, toTake);
                taken.put(mat, toTake);
            }
        }
        return taken;
    }

    private int countMaterial(Player player, Material mat) {
        int count = 0;
        for (ItemStack is : player.getInventory().getContents()) {
            // Empty slots come back as null and are skipped.
            if (is != null && is.getType() == mat) count += is.getAmount();
        }
        return count;
    }

    private void removeMaterial(Player player, Material mat, int amount) {
        int remaining = amount;
        for (ItemStack is : player.getInventory().getContents()) {
            // Lowers matching stacks in slot order until the amount is covered; callers pass at
            // most what countMaterial found.
            if (is != null && is.getType() == mat && remaining > 0) {
                int take = Math.min(is.getAmount(), remaining);
                is.setAmount(is.getAmount() - take);
                remaining -= take;
            }
        }
    }
}
