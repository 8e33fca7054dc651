package vn.synozo.villageai.economy;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vn.synozo.villageai.Village;
import vn.synozo.villageai.gui.TradeGui;

/**
 * Runs player trades for one village, checking the player's inventory, updating the economy and
 * moving the items.
 */
public class TradeService {
    private final Village village;
    private final VillageEconomy economy;

    public TradeService(Village village) {
        this.village = village;
        this.economy = village.getEconomy();
    }

    /**
     * Executes a trade between a player and an offer.
     *
     * @param player     the player executing the trade
     * @param tradeOffer the offer to trade against (BUY or SELL)
     * @param quantity   number of items to trade
     * @return true if the trade was successfully executed
     */
    public boolean executeTrade(Player player, TradeOffer tradeOffer, int quantity) {
        if (player == null || tradeOffer == null || quantity <= 0) {
            return false;
        }

        if (!tradeOffer.isActive()) {
            player.sendMessage("§cThis offer is no longer available.");
            return false;
        }

        Material itemMaterial = tradeOffer.getItem();
        // The offer's own price is not used; the price comes from the economy, adjusted for this
        // player.
        int adjustedPrice = economy.getAdjustedPrice(itemMaterial, player.getUniqueId());
        // int multiplication with no overflow check on large quantities.
        int totalCost = adjustedPrice * quantity;
        boolean isBuy = tradeOffer.getType() == TradeOffer.TradeType.BUY;

        // Pre-validate player inventory before touching economy state
        if (isBuy) {
            if (!hasItems(player, itemMaterial, quantity)) {
                player.sendMessage("§cYou don't have enough §f" + formatName(itemMaterial.name()) + "§c.");
                return false;
            }
        } else {
            if (!hasItems(player, Material.EMERALD, totalCost)) {
                player.sendMessage("§cYou need §f" + totalCost + " emeralds§c for this trade.");
                return false;
            }
        }

        // Commit to economy state
        if (!economy.executeTrade(player.getUniqueId(), itemMaterial, quantity)) {
            player.sendMessage("§cTrade failed — offer may have expired.");
            return false;
        }

        if (isBuy) {
            // Player is selling: remove items, give emeralds
            TradeGui.removeItems(player, itemMaterial, quantity);
            TradeGui.giveEmeralds(player, totalCost);
            player.sendMessage("§aSold §f" + quantity + "x " + formatName(itemMaterial.name())
                    + "§a for §f" + totalCost + " emerald" + (totalCost != 1 ? "s" : "") + "§a.");
        } else {
            // Player is buying: remove emeralds, give items
            TradeGui.removeItems(player, Material.EMERALD, totalCost);
            TradeGui.giveItems(player, itemMaterial, quantity);
            player.sendMessage("§aBought §f" + quantity + "x " + formatName(itemMaterial.name())
                    + "§a for §f" + totalCost + " emerald" + (totalCost != 1 ? "s" : "") + "§a.");
        }

        // Each successful trade adds 1 reputation, whatever its size.
        village.addReputation(player.getUniqueId(), 1);
        return true;
    }

    /**
     * Checks if a player has at least a certain amount of items.
     *
     * @param player   the player to check
     * @param material the item material
     * @param amount   the required amount
     * @return true if the player has at least that many items
     */
    public static boolean hasItems(Player player, Material material, int amount) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
                // Stops early once enough items are found.
                if (count >= amount) return true;
            }
        }
        return count >= amount;
    }

    /**
     * Gets the current trade offer for an item, or null if none exists.
     */
    public TradeOffer getTradeOffer(Material material) {
        return economy.getCurrentOffers().get(material);
    }

    /**
     * Checks if this village has a trade offer for the given item.
     */
    public boolean hasTradeOffer(Material material) {
        return economy.getCurrentOffers().containsKey(material);
    }

    /**
     * Calculates the reputation-adjusted price multiplier.
     * Negative reputation increases price, positive reputation decreases price.
     *
     * @param playerId the player UUID
     * @return price multiplier (0.5 to 1.5)
     */
    public double getReputationMultiplier(UUID playerId) {
        int reputation = economy.getPlayerReputation(playerId);
        // Thresholds are checked from highest to lowest; for example, 30 gives 0.85, -25 gives 1.0
        // and -26 gives 1.3.
        if (reputation >= 100) return 0.5;
        else if (reputation >= 50) return 0.7;
        else if (reputation >= 25) return 0.85;
        else if (reputation >= -25) return 1.0;
        else if (reputation >= -50) return 1.3;
        else return 1.5;
    }

    private String formatName(String name) {
        String s = name.replace('_', ' ').toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
