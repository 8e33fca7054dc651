/*
 * Handles the player-only /vtrade command: onCommand dispatches on the first argument to a
 * handler, and most handlers first resolve the village nearest the player through nearest, which
 * has already told the player when none is found. The handlers then read or change that village's
 * economy, quests, reputation, upgrades or villager roster. Trades move items and emeralds in the
 * player's inventory first and only then report the trade to the village through executeTrade. The
 * openGuis map is shared with the GuiListener registered in the constructor: handleGui adds each
 * opened TradeGui, and the listener drops it when the inventory closes.
 */
package vn.synozo.villageai.commands;

import static org.bukkit.ChatColor.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import vn.synozo.villageai.Village;
import vn.synozo.villageai.VillageAIPlugin;
import vn.synozo.villageai.VillageManager;
import vn.synozo.villageai.economy.Quest;
import vn.synozo.villageai.economy.TradeOffer;
import vn.synozo.villageai.economy.VillagerName;
import vn.synozo.villageai.economy.VillagerNameManager;
import vn.synozo.villageai.gui.TradeGui;
import vn.synozo.villageai.raid.RaidManager;
import vn.synozo.villageai.upgrade.VillageUpgrade;

/**
 * /vtrade — player-facing economy + upgrade commands.
 */
@SuppressWarnings({"null", "deprecation"})
public class EconomyCommand implements CommandExecutor, TabCompleter {

    private final VillageAIPlugin plugin;
    private final VillageManager   villageManager;
    private final RaidManager      raidManager;
    // Maps each player's UUID to the TradeGui most recently opened by handleGui; a second open
    // replaces the first. It is concurrent and is the same instance the GuiListener removes
    // entries from.
    private final Map<UUID, TradeGui> openGuis = new ConcurrentHashMap<>();

    public EconomyCommand(VillageAIPlugin plugin, VillageManager vm, RaidManager rm) {
        this.plugin         = plugin;
        this.villageManager = vm;
        this.raidManager    = rm;
        // The listener is given this exact map, so its close handler removes the entries that
        // handleGui puts here; registration happens once per constructed command.
        Bukkit.getPluginManager().registerEvents(new GuiListener(openGuis), plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Non-player senders get a message and true is returned, so Bukkit shows no usage text.
        if (!(sender instanceof Player player)) { sender.sendMessage(RED + "Players only."); return true; }
        if (args.length == 0) { showHelp(player); return true; }
        // Subcommands are matched case-insensitively, and any unknown word falls back to the help
        // list.
        switch (args[0].toLowerCase()) {
            case "trade"      -> handleTrade(player, args);
            case "quests"     -> handleQuests(player);
            case "reputation" -> handleReputation(player);
            case "prices"     -> handlePrices(player);
            case "accept"     -> handleAccept(player, args);
            case "gui"        -> handleGui(player);
            case "upgrade"    -> handleUpgrade(player, args);
            case "villagers"  -> handleVillagers(player);
            default           -> showHelp(player);
        }
        return true;
    }

    // ==================== TRADE ====================

    private void handleTrade(Player player, String[] args) {
        Village v = nearest(player); if (v == null) return;
        if (v.getEconomy() == null) { player.sendMessage(RED + "No economy here."); return; }
        player.sendMessage(YELLOW + "=== Trade Offers for Village ===");
        // Only active offers are listed; BUY offers (the village buys) show green and SELL offers
        // show red.
        for (TradeOffer offer : v.getEconomy().getCurrentOffers().values()) {
            if (!offer.isActive()) continue;
            boolean isBuy = offer.getType() == TradeOffer.TradeType.BUY;
            ChatColor c = isBuy ? GREEN : RED;
            player.sendMessage(c + (isBuy ? "Buying " : "Selling ")
                + offer.getQuantity() + "x " + offer.getItem().name()
                + " @ " + offer.getPricePerUnit() + " emeralds");
            int adj = v.getEconomy().getAdjustedPrice(offer.getItem(), player.getUniqueId());
            if (adj != offer.getPricePerUnit()) {
                // Percent off the listed price: list 10 and adjusted 8 gives (10-8)/10*100 = 20.0%
                // discount; adjusted 12 gives -20.0%, printed as "-20.0% markup".
                double pct = ((double)(offer.getPricePerUnit() - adj) / offer.getPricePerUnit()) * 100;
                player.sendMessage(GRAY + "  Your price: " + adj
                    + " (" + String.format("%.1f%%", pct) + (pct > 0 ? " discount" : " markup") + ")");
            }
        }
        // A second argument turns the listing into a trade: "/vtrade trade iron_ingot 4"
        // upper-cases the name to IRON_INGOT, and the quantity defaults to 1 when omitted.
        if (args.length >= 2) {
            try {
                // An unknown material throws IllegalArgumentException, and a non-numeric quantity
                // throws NumberFormatException (a subclass), so both reach the catch below.
                Material mat = Material.valueOf(args[1].toUpperCase());
                int qty = args.length >= 3 ? Integer.parseInt(args[2]) : 1;
                // Zero or negative quantities are refused before any offer lookup.
                if (qty <= 0) {
                    player.sendMessage(RED + "Invalid material or quantity."); return;
                }
                TradeOffer offer = v.getEconomy().getCurrentOffers().get(mat);
                // The village trades at most the offer's quantity (VillageEconomy.executeTrade).
                if (offer == null || !offer.isActive() || offer.getQuantity() < qty) {
                    player.sendMessage(RED + "No offer for that item."); return;
                }
                // The per-player adjusted price is used for the exchange, not the offer's listed
                // price.
                int adjPrice = v.getEconomy().getAdjustedPrice(mat, player.getUniqueId());
                // For a BUY offer the player hands over qty items and receives adjPrice*qty
                // emeralds, e.g. price 3 and qty 5 pays 15; multiplyExact throws
                // ArithmeticException on int overflow, which is caught below.
                if (offer.getType() == TradeOffer.TradeType.BUY) {
                    if (!TradeGui.hasItems(player, mat, qty)) {
                        player.sendMessage(RED + "You need " + qty + "x " + mat.name()); return;
                    }
                    TradeGui.removeItems(player, mat, qty);
                    TradeGui.giveEmeralds(player, Math.multiplyExact(adjPrice, qty));
                } else {
                    // For a SELL offer the player pays total emeralds and receives qty items; the
                    // total is computed once and used for both the check and the removal.
                    int total = Math.multiplyExact(adjPrice, qty);
                    if (!TradeGui.hasItems(player, Material.EMERALD, total)) {
                        player.sendMessage(RED + "You need " + total + " emeralds."); return;
                    }
                    TradeGui.removeItems(player, Material.EMERALD, total);
                    TradeGui.giveItems(player, mat, qty);
                }
                // The village's trade record is updated only after the inventory exchange has
                // succeeded; every earlier failure returns before reaching this call.
                v.executeTrade(player.getUniqueId(), mat, qty);
                player.sendMessage(GREEN + "Trade completed!");
            } catch (IllegalArgumentException | ArithmeticException ex) {
                player.sendMessage(RED + "Invalid material or quantity.");
            }
        }
    }

    private void handleGui(Player player) {
        Village v = nearest(player); if (v == null) return;
        TradeGui gui = new TradeGui(v, player);
        // The GUI is stored before it is opened so that the close listener can find and remove it.
        openGuis.put(player.getUniqueId(), gui);
        gui.open();
    }

    // ==================== QUESTS ====================

    private void handleQuests(Player player) {
        Village v = nearest(player); if (v == null) return;
        List<Quest> quests = v.getActiveQuests();
        // The flag records whether any ACTIVE quest was printed, so the "No quests" line appears
        // even when the list holds only non-active quests.
        boolean any = false;
        player.sendMessage(YELLOW + "=== Available Quests ===");
        for (Quest q : quests) {
            if (q.getStatus() != Quest.QuestStatus.ACTIVE) continue;
            any = true;
            player.sendMessage(AQUA  + "ID: " + q.getQuestId());
            player.sendMessage(WHITE + "  " + q.getTitle());
            player.sendMessage(GRAY  + "  " + q.getDescription());
            player.sendMessage(GREEN + "  Reward: " + q.getReward() + " emeralds");
            // The deadline is shown as a date only, without its time part.
            player.sendMessage(YELLOW + "  Deadline: " + q.getDeadline().toLocalDate());
            player.sendMessage("");
        }
        if (!any) player.sendMessage(GRAY + "No quests available.");
    }

    private void handleAccept(Player player, String[] args) {
        // The argument count is checked before the village lookup, so a bare "accept" gets the
        // usage line even far from any village.
        if (args.length < 2) { player.sendMessage(RED + "Usage: /vtrade accept <quest_id>"); return; }
        Village v = nearest(player); if (v == null) return;
        try {
            // The tab completer offers the id's first 8 hex digits; those pick the quest they begin.
            Quest q  = args[1].matches("[0-9a-fA-F]{8}")
                ? v.getActiveQuests().stream()
                    .filter(x -> x.getQuestId().toString().startsWith(args[1].toLowerCase()))
                    .findFirst().orElse(null)
                : v.getQuest(UUID.fromString(args[1]));
            // UUID.fromString throws IllegalArgumentException for malformed ids, which is caught
            // below. When several quests share an 8-digit prefix, findFirst picks the first in
            // list order. The prefix path searches every quest in the list, so status is checked
            // next.
            if (q == null) { player.sendMessage(RED + "Quest not found. Use /vtrade quests."); return; }
            if (q.getStatus() != Quest.QuestStatus.ACTIVE) {
                player.sendMessage(RED + "Quest not available."); return;
            }
            if (q.isExpired()) { player.sendMessage(RED + "Quest expired."); return; }
            // The accepting player is recorded on the quest before the quest's own onAccept runs.
            q.setPlayerUUID(player.getUniqueId());
            q.onAccept(player);
        } catch (IllegalArgumentException e) {
            player.sendMessage(RED + "Invalid quest ID.");
        }
    }

    // ==================== REPUTATION ====================

    private void handleReputation(Player player) {
        Village v = nearest(player); if (v == null) return;
        // A player with no defense entry counts as 0, and economy reputation is 0 when the village
        // has no economy.
        int defRep = v.getReputation().getOrDefault(player.getUniqueId(), 0);
        int ecoRep = v.getEconomy() != null
            ? v.getEconomy().getPlayerReputation(player.getUniqueId()) : 0;
        player.sendMessage(YELLOW + "=== Your Reputation ===");
        player.sendMessage(WHITE  + "Defense:  " + repColor(defRep) + defRep);
        player.sendMessage(WHITE  + "Economy:  " + repColor(ecoRep) + ecoRep);
        // The title and its discount text come from the defense reputation only, not the economy
        // value.
        player.sendMessage(GRAY   + repTitle(defRep));
    }

    // ==================== PRICES ====================

    private void handlePrices(Player player) {
        // A missing village and a missing economy get the same message; nearest has already sent
        // its own message in the first case.
        Village v = nearest(player); if (v == null || v.getEconomy() == null) {
            player.sendMessage(RED + "No economy found."); return;
        }
        player.sendMessage(YELLOW + "=== Prices (supply/demand based) ===");
        // Only these five materials are priced, using the current supply and demand with no
        // per-player adjustment.
        Material[] mats = {
            Material.WHEAT, Material.IRON_INGOT, Material.OAK_PLANKS, Material.STONE, Material.DIAMOND
        };
        for (Material m : mats) {
            int supply = v.getEconomy().getSupplyData().getSupply(m);
            int demand = v.getEconomy().getSupplyData().getDemand(m);
            int buy    = v.getEconomy().getPriceCalculator().calculateBuyPrice(m, supply, demand);
            int sell   = v.getEconomy().getPriceCalculator().calculateSellPrice(m, supply, demand);
            player.sendMessage(WHITE + m.name() + ": "
                + GREEN + "Buy " + buy + GRAY + " / " + RED + "Sell " + sell + " emeralds");
        }
    }

    // ==================== UPGRADES ====================

    private void handleUpgrade(Player player, String[] args) {
        Village v = nearest(player); if (v == null) return;
        // With no upgrade name, every upgrade is listed; locked ones also show have/required
        // counts per material and a contribute hint.
        if (args.length < 2) {
            // List all upgrades with requirements and current contributions
            player.sendMessage(GOLD + "=== Village Upgrades ===");
            for (VillageUpgrade u : VillageUpgrade.values()) {
                boolean unlocked = v.getUpgradeManager().hasUpgrade(u);
                player.sendMessage((unlocked ? GREEN : YELLOW) + u.getDisplayName()
                    + GRAY + " — " + u.getDescription());
                if (!unlocked) {
                    Map<Material,Integer> req = v.getUpgradeManager().getRequirements(u);
                    Map<Material,Integer> got = v.getUpgradeManager().getTotalContributions(u);
                    req.forEach((mat, amt) -> {
                        int have = got.getOrDefault(mat, 0);
                        player.sendMessage(GRAY + "  " + mat.name() + ": " + have + "/" + amt);
                    });
                    player.sendMessage(AQUA + "  /vtrade upgrade " + u.name() + " — contribute items");
                }
            }
            return;
        }
        try {
            // Names are upper-cased to match the enum, and an unknown name throws
            // IllegalArgumentException, which the catch answers with the option list.
            VillageUpgrade upgrade = VillageUpgrade.valueOf(args[1].toUpperCase());
            if (v.getUpgradeManager().hasUpgrade(upgrade)) {
                player.sendMessage(GREEN + upgrade.getDisplayName() + " already unlocked!");
                return;
            }
            // Pull all their relevant items automatically
            Map<Material,Integer> taken = v.getUpgradeManager().takeContributionFromPlayer(player, upgrade);
            if (taken.isEmpty()) {
                player.sendMessage(RED + "You have none of the required materials.");
                return;
            }
            taken.forEach((mat, amt) -> {
                // Each material is contributed separately, so the unlock notice appears beside
                // whichever contribution completes the upgrade.
                boolean unlockedNow = v.getUpgradeManager().contribute(player, upgrade, mat, amt);
                player.sendMessage(YELLOW + "Contributed " + amt + "x " + mat.name()
                    + " toward " + upgrade.getDisplayName()
                    + (unlockedNow ? " — §aUNLOCKED!" : ""));
            });
        } catch (IllegalArgumentException e) {
            // Joins the enum names with commas, e.g. "A, B, C"; orElse covers an enum with no
            // constants.
            player.sendMessage(RED + "Unknown upgrade. Options: "
                + Arrays.stream(VillageUpgrade.values()).map(Enum::name)
                    .reduce((a,b) -> a + ", " + b).orElse(""));
        }
    }

    // ==================== VILLAGERS ====================

    private void handleVillagers(Player player) {
        Village v = nearest(player); if (v == null) return;
        VillagerNameManager.VillagerNameStats stats = v.getVillagerStatistics();
        player.sendMessage(YELLOW + "=== Villagers ===");
        player.sendMessage(AQUA + "Total: " + WHITE + stats.getTotalVillagers());
        // Profession counts are printed from largest to smallest.
        stats.getProfessionCounts().entrySet().stream()
             .sorted(Map.Entry.<String,Integer>comparingByValue().reversed())
             .forEach(e -> player.sendMessage(WHITE + "  " + e.getKey() + ": "
                 + GREEN + e.getValue()));
        // Show a few named villagers
        Map<UUID, VillagerName> names = v.getAllVillagerNames();
        int shown = 0;
        for (VillagerName n : names.values()) {
            // At most 10 names are printed: with 14 names the eleventh pass sees shown == 10 and
            // prints "...+4 more". With exactly 10 the loop ends without that line.
            if (shown++ >= 10) { player.sendMessage(GRAY + "  ...+" + (names.size()-10) + " more"); break; }
            player.sendMessage(WHITE + "  " + n.getDisplayName() + GRAY + " (" + n.getProfession() + ")");
        }
    }

    // ==================== HELPERS ====================

    private Village nearest(Player p) {
        // Prints the "no village" message itself, so callers only need to return on null.
        Village v = villageManager.getNearestVillage(p.getLocation());
        if (v == null) p.sendMessage(RED + "No village found nearby!");
        return v;
    }

    private void showHelp(Player p) {
        p.sendMessage(YELLOW + "=== Village Trade ===");
        p.sendMessage(AQUA + "/vtrade gui       " + GRAY + "Open trade GUI");
        p.sendMessage(AQUA + "/vtrade trade     " + GRAY + "Show trade offers");
        p.sendMessage(AQUA + "/vtrade quests    " + GRAY + "Available quests");
        p.sendMessage(AQUA + "/vtrade accept <id>" + GRAY + " Accept quest");
        p.sendMessage(AQUA + "/vtrade reputation" + GRAY + " Your reputation");
        p.sendMessage(AQUA + "/vtrade prices    " + GRAY + "Current prices");
        p.sendMessage(AQUA + "/vtrade upgrade [name]" + GRAY + " Village upgrades");
        p.sendMessage(AQUA + "/vtrade villagers " + GRAY + "Villager names");
    }

    // Thresholds are inclusive lower bounds checked from the top: 30 gives GREEN, -25 gives WHITE,
    // -26 gives YELLOW and -51 gives RED.
    private ChatColor repColor(int r) {
        if (r >= 100) return GOLD;
        if (r >= 50)  return DARK_GREEN;
        if (r >= 25)  return GREEN;
        if (r >= -25) return WHITE;
        if (r >= -50) return YELLOW;
        return RED;
    }

    // Uses the same thresholds as repColor, so a reputation's colour and title always fall in the
    // same band.
    private String repTitle(int r) {
        if (r >= 100) return "Honored — 50% discount";
        if (r >= 50)  return "Respected — 30% discount";
        if (r >= 25)  return "Liked — 15% discount";
        if (r >= -25) return "Neutral";
        if (r >= -50) return "Disliked — 30% markup";
        return "Despised — 50% markup";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes from the subcommand names by lower-cased prefix.
        if (args.length == 1) return List.of("trade","quests","reputation","prices","accept","gui","upgrade","villagers")
            .stream().filter(x -> x.startsWith(args[0].toLowerCase())).toList();
        // Upgrade names are matched case-insensitively but returned in the enum's upper case.
        if (args.length == 2 && args[0].equalsIgnoreCase("upgrade"))
            return Arrays.stream(VillageUpgrade.values()).map(Enum::name)
                .filter(x -> x.toLowerCase().startsWith(args[1].toLowerCase())).toList();
        return Collections.emptyList();
    }
}
