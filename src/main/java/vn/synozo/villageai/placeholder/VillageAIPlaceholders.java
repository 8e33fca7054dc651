/*
 * Serves PlaceholderAPI values under the villageai identifier, each resolved against the village
 * nearest the requesting player's current location. The lookup runs on every request, so values
 * follow the player as they move; when no village is found, each known placeholder returns a fixed
 * fallback.
 */
package vn.synozo.villageai.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import vn.synozo.villageai.Village;
import vn.synozo.villageai.VillageAIPlugin;
import vn.synozo.villageai.VillageManager;

/**
 * PlaceholderAPI expansion for VillageAI.
 *
 * Identifier: %villageai_<placeholder>%
 *
 * Available placeholders:
 *   %villageai_rep%         → Player's reputation with nearest village
 *   %villageai_state%       → State of nearest village
 *   %villageai_nearest%     → ID of nearest village
 *   %villageai_upgrades%    → Number of unlocked upgrades in nearest village
 */
public class VillageAIPlaceholders extends PlaceholderExpansion {

    private final VillageAIPlugin plugin;
    private final VillageManager manager;

    public VillageAIPlaceholders(VillageAIPlugin plugin, VillageManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    @Override @NotNull public String getIdentifier() { return "villageai"; }
    @Override @NotNull public String getAuthor()     { return "ExampleAuthor"; }
    @Override @NotNull public String getVersion()    { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist()               { return true; }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // No player means no location to search from, so an empty string is returned.
        if (player == null) return "";
        Village v = manager.getNearestVillage(player.getLocation());
        // Parameters are lower-cased, so case does not matter; unknown ones return null.
        return switch (params.toLowerCase()) {
            case "rep"      -> v == null ? "0" : String.valueOf(v.getReputation().getOrDefault(player.getUniqueId(), 0));
            case "state"    -> v == null ? "NONE" : v.getState().name();
            case "nearest"  -> v == null ? "none" : v.getId().getId();
            case "upgrades" -> v == null ? "0" : String.valueOf(v.getUpgradeManager().getUnlockedUpgrades().size());
            default         -> null;
        };
    }
}
