/*
 * Builds and runs a 54-slot chest menu through which one player trades with one village's economy.
 * buildGui clears the inventory and the slot-to-offer map, lays a glass border, places active
 * offers in the inner slots and adds upgrade and reputation icons on the bottom row. handleClick
 * looks up the clicked slot in that map, moves items or emeralds with the static helpers, records
 * the trade with the economy and rebuilds the menu. A static set of player UUIDs, shared by every
 * open menu, marks who is mid-trade. open must be called to show the menu after construction.
 */
package vn.synozo.villageai.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vn.synozo.villageai.Village;
import vn.synozo.villageai.economy.TradeOffer;
import vn.synozo.villageai.upgrade.VillageUpgrade;

/**
 * Player-facing trade GUI: 54-slot chest showing current market offers.
 * Clicking an offer slot executes the trade.
 *
 * A shared set of players currently trading keeps repeated clicks from
 * executing the same trade more than once at a time.
 */
public class TradeGui implements InventoryHolder {

    private final Inventory    inventory;
    private final Village village;
    private final Player       player;
    /**
     * Maps each inventory slot to the offer drawn there; it is refilled by every buildGui and is
     * the only way handleClick resolves a click to an offer.
     */
    private final Map<Integer, TradeOffer> slotOffers = new HashMap<>();

    // Players currently in the middle of a trade
    private static final Set<UUID> processingTrade =
            ConcurrentHashMap.newKeySet();

    private static final int SIZE = 54;   // 6 rows

    public TradeGui(Village village, Player player) {
        this.village  = village;
        this.player   = player;

        String title = ChatColor.DARK_GREEN + "Village Trade — "
                + ChatColor.YELLOW + getShortVillageId();
        // Passing this as the holder ties the inventory back to this object, which getInventory
        // returns.
        this.inventory = Bukkit.createInventory(this, SIZE, title);
        buildGui();
    }

    /**
     * Shortens the village id to V plus whatever follows its last dash, e.g. "north-7" gives "V7";
     * an id with no dash shows "Village".
     */
    private String getShortVillageId() {
        String id = village.getId().getId();
        int last = id.lastIndexOf('-');
        return last >= 0 ? "V" + id.substring(last + 1) : "Village";
    }

    private void buildGui() {
        // Clearing both the inventory and the map first keeps a slot from pointing at an offer
        // that is no longer drawn.
        inventory.clear();
        slotOffers.clear();
        fillBorder();

        // Without an economy the menu shows only the border: no offers and no upgrade or
        // reputation icons.
        if (village.getEconomy() == null) return;
        Map<Material, TradeOffer> offers = village.getEconomy().getCurrentOffers();

        // Slot 10 is row 1, column 1, the first slot inside the border; offers fill the inner 7x4
        // area (slots 10-16, 19-25, 28-34 and 37-43), so at most 28 are listed.
        int slot = 10;
        for (TradeOffer offer : offers.values()) {
            // Inactive offers are skipped, so later active offers in map order are still listed.
            if (!offer.isActive()) continue;
            // Checked before the row jump; after slot 43 is filled the counter is 44 and the loop
            // stops.
            if (slot > 43) break;

            // Skip the right border of this row and the left border of the next
            if (slot == 17 || slot == 26 || slot == 35) slot += 2;

            ItemStack icon = buildOfferIcon(offer);
            inventory.setItem(slot, icon);
            slotOffers.put(slot, offer);
            slot++;
        }

        // Slot 49, the middle of the bottom border row, replaces a glass pane with a list of every
        // upgrade and whether this village has it.
        ItemStack upgradeInfo = new ItemStack(Material.CRAFTING_TABLE);
        ItemMeta  meta  = upgradeInfo.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Village Upgrades");

        List<String> lore = new ArrayList<>();
        for (VillageUpgrade u : VillageUpgrade.values()) {
            String status = village.getUpgradeManager().hasUpgrade(u)
                    ? ChatColor.GREEN + "✔ Unlocked"
                    : ChatColor.GRAY + "✘ Locked";
            lore.add(ChatColor.YELLOW + u.getDisplayName() + " " + status);
        }
        meta.setLore(lore);
        upgradeInfo.setItemMeta(meta);
        inventory.setItem(49, upgradeInfo);

        // Reputation of the player who opened the menu, 0 when unrecorded; an emerald marks zero
        // or above and redstone a negative value. Slot 45 is the bottom-left corner.
        int rep = village.getReputation().getOrDefault(player.getUniqueId(), 0);
        ItemStack repIcon = new ItemStack(rep >= 0 ? Material.EMERALD : Material.REDSTONE);
        ItemMeta rm = repIcon.getItemMeta();
        rm.setDisplayName(ChatColor.AQUA + "Your Reputation: " + rep);
        rm.setLore(List.of(ChatColor.GRAY + getReputationTitle(rep)));
        repIcon.setItemMeta(rm);
        inventory.setItem(45, repIcon);
    }

    /**
     * The title says whether the village buys or sells; the lore shows the base price and, when
     * the economy's price for this player differs, the difference as a percentage of the base.
     */
    private ItemStack buildOfferIcon(TradeOffer offer) {
        ItemStack icon = new ItemStack(offer.getItem());
        ItemMeta  meta = icon.getItemMeta();

        boolean isBuy = offer.getType() == TradeOffer.TradeType.BUY;
        meta.setDisplayName((isBuy ? ChatColor.GREEN : ChatColor.RED)
                + (isBuy ? "Village Buys " : "Village Sells ")
                + formatName(offer.getItem().name()));

        int adjustedPrice = village.getEconomy()
                .getAdjustedPrice(offer.getItem(), player.getUniqueId());
        int basePrice = offer.getPricePerUnit();

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Quantity: " + ChatColor.WHITE + offer.getQuantity());
        lore.add(ChatColor.GRAY + "Price: "    + ChatColor.YELLOW + basePrice + " emerald/ea");
        if (adjustedPrice != basePrice) {
            // Example: base 10 and adjusted 7 give 30, shown as a 30% discount; adjusted 13 gives
            // -30, shown as a 30% markup. %.0f rounds to a whole percent.
            double pct = ((double)(basePrice - adjustedPrice) / basePrice) * 100;
            String disc = pct > 0
                    ? ChatColor.GREEN + String.format("%.0f%% discount", pct)
                    : ChatColor.RED   + String.format("%.0f%% markup", -pct);
            lore.add(ChatColor.GRAY + "Your price: " + ChatColor.YELLOW + adjustedPrice
                    + " (" + disc + ChatColor.GRAY + ")");
        }
        lore.add("");
        lore.add(ChatColor.YELLOW + "► Click to trade");

        meta.setLore(lore);
        icon.setItemMeta(meta);
        return icon;
    }

    /**
     * Fills row 0, row 5 and the first and last column of rows 1-4 with gray panes; the
     * single-space name hides the default item name.
     */
    private void fillBorder() {
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta m = glass.getItemMeta();
        m.setDisplayName(" ");
        glass.setItemMeta(m);

        for (int i = 0;  i < 9; i++) inventory.setItem(i, glass);
        for (int i = 45; i < SIZE; i++) inventory.setItem(i, glass);
        for (int row = 1; row <= 4; row++) {
            inventory.setItem(row * 9, glass);
            inventory.setItem(row * 9 + 8, glass);
        }
    }

    /**
     * Handle a click in the trade GUI.
     * If two clicks fire at once (e.g., double-click or lag spike),
     * only the first one executes the trade.
     */
    public boolean handleClick(int slot, Player clicker) {
        // Returns false only when the slot holds no offer, so border and info clicks fall through;
        // every other path returns true.
        TradeOffer offer = slotOffers.get(slot);
        if (offer == null) return false;

        // Atomic check — if player already processing a trade, ignore this click
        if (!processingTrade.add(clicker.getUniqueId())) {
            return true; // swallow the extra click silently
        }
        // The finally block frees the player's mark on every exit path, including the early
        // returns for missing items or an expired offer, so a failed attempt never locks the
        // player out.
        try {
            // Re-validate offer is still active (it may have expired between GUI render and click)
            if (!offer.isActive()) {
                clicker.sendMessage(ChatColor.RED + "This offer is no longer available.");
                // The rebuild drops or skips the expired offer, so the next render no longer maps
                // that slot to it.
                buildGui(); // refresh to remove stale slot
                return true;
            }

            boolean isBuy = offer.getType() == TradeOffer.TradeType.BUY;
            // The price is recomputed for the clicker at click time rather than taken from the
            // icon, so it reflects any change since the menu was drawn.
            int adjustedPrice = village.getEconomy()
                    .getAdjustedPrice(offer.getItem(), clicker.getUniqueId());
            int qty = offer.getQuantity();

            // BUY means the village buys: the player hands over qty items and receives price times
            // qty emeralds, e.g. 16 items at 3 each pay out 48.
            if (isBuy) {
                if (!hasItems(clicker, offer.getItem(), qty)) {
                    clicker.sendMessage(ChatColor.RED + "You need " + qty + "x "
                            + formatName(offer.getItem().name()) + " to sell.");
                    return true;
                }
                removeItems(clicker, offer.getItem(), qty);
                giveEmeralds(clicker, adjustedPrice * qty);
                clicker.sendMessage(ChatColor.GREEN + "Sold " + qty + "x "
                        + formatName(offer.getItem().name())
                        + " for " + (adjustedPrice * qty) + " emeralds.");
            } else {
                // SELL means the player pays: 8 items at 5 each need 40 emeralds in the inventory
                // before any are taken.
                int totalCost = adjustedPrice * qty;
                if (!hasItems(clicker, Material.EMERALD, totalCost)) {
                    clicker.sendMessage(ChatColor.RED + "You need " + totalCost + " emeralds.");
                    return true;
                }
                removeItems(clicker, Material.EMERALD, totalCost);
                giveItems(clicker, offer.getItem(), qty);
                clicker.sendMessage(ChatColor.GREEN + "Bought " + qty + "x "
                        + formatName(offer.getItem().name())
                        + " for " + totalCost + " emeralds.");
            }

            // The economy is told about the trade only after the player's items have been
            // exchanged; each completed trade then adds 1 reputation and redraws the menu so
            // offers and prices are current.
            village.getEconomy().executeTrade(clicker.getUniqueId(), offer.getItem(), qty);
            village.addReputation(clicker.getUniqueId(), 1);
            buildGui();
            return true;
        } finally {
            processingTrade.remove(clicker.getUniqueId());
        }
    }

    // ─── Item Helpers ─────────────────────────────────────────────────────

    public static boolean hasItems(Player p, Material mat, int amount) {
        // Totals the amount across all matching stacks and stops early once the total reaches
        // amount; an amount of 0 or less is always met.
        int count = 0;
        for (ItemStack is : p.getInventory().getContents()) {
            if (is != null && is.getType() == mat) {
                count += is.getAmount();
                if (count >= amount) return true;
            }
        }
        return count >= amount;
    }

    public static void removeItems(Player p, Material mat, int amount) {
        // Takes from matching stacks in inventory order, each reduced by the smaller of its size
        // and what is still owed, e.g. stacks of 10 and 64 with 30 owed are set to 0 and 44.
        int remaining = amount;
        for (ItemStack is : p.getInventory().getContents()) {
            if (is != null && is.getType() == mat && remaining > 0) {
                int take = Math.min(is.getAmount(), remaining);
                is.setAmount(is.getAmount() - take);
                remaining -= take;
            }
        }
    }

    public static void giveItems(Player p, Material mat, int amount) {
        // Whatever doesn't fit in the inventory is dropped at the player's feet
        World world = p.getWorld();
        int remaining = amount;
        while (remaining > 0) {
            // Adds in chunks no larger than the material's max stack size, e.g. 100 emeralds go in
            // as 64 then 36; an amount of 0 or less adds nothing.
            int stack = Math.min(remaining, mat.getMaxStackSize());
            Map<Integer, ItemStack> leftover = p.getInventory().addItem(new ItemStack(mat, stack));
            if (!leftover.isEmpty()) {
                leftover.values().forEach(item -> world.dropItemNaturally(p.getLocation(), item));
            }
            remaining -= stack;
        }
    }

    public static void giveEmeralds(Player p, int amount) {
        giveItems(p, Material.EMERALD, amount);
    }

    private String formatName(String name) {
        // Turns an enum name like "IRON_INGOT" into "Iron ingot": underscores become spaces, the
        // text is lower-cased and the first letter upper-cased.
        String s = name.replace('_', ' ').toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private String getReputationTitle(int rep) {
        // Tiers are checked from the top down, so the first threshold met wins: 30 gives Liked,
        // -26 gives Disliked and -51 gives Despised. The text only labels the tier.
        if (rep >= 100) return "Honored — 50% discount";
        if (rep >= 50)  return "Respected — 30% discount";
        if (rep >= 25)  return "Liked — 15% discount";
        if (rep >= -25) return "Neutral";
        if (rep >= -50) return "Disliked — 30% markup";
        return "Despised — 50% markup";
    }

    public void open() { player.openInventory(inventory); }
    @Override public Inventory getInventory() { return inventory; }
    public Village getVillage() { return village; }
}
