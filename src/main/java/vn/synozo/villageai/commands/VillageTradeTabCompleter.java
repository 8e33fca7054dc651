/*
 * Suggests arguments for the village trade command. The first argument is matched against a fixed
 * subcommand list, and the second and third are filled by per-subcommand helpers that append to
 * one shared result list. Matching is by case-insensitive prefix, so an empty argument yields
 * every candidate. Material and quantity suggestions come from fixed arrays, while quest
 * suggestions come from the village nearest the sending player, found through the injected
 * manager.
 */
package vn.synozo.villageai.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import vn.synozo.villageai.Village;
import vn.synozo.villageai.VillageManager;
import vn.synozo.villageai.economy.Quest;

public class VillageTradeTabCompleter implements TabCompleter {

    private final VillageManager villageManager;

    public VillageTradeTabCompleter(VillageManager villageManager) {
        this.villageManager = villageManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Only argument counts from 1 to 3 produce suggestions; any other count returns the empty
        // list.
        if (args.length == 1) {
            // Subcommands
            String[] subcommands = {"trade", "quests", "reputation", "prices", "villagers", "accept"};
            for (String subcommand : subcommands) {
                if (subcommand.toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(subcommand);
                }
            }
        } else if (args.length == 2) {
            String subcommand = args[0].toLowerCase();

            // Subcommands without a case here, such as "quests" or "reputation", get no
            // second-argument suggestions.
            switch (subcommand) {
                case "trade":
                    // Complete material names
                    addMaterialCompletions(args[1], completions);
                    break;
                case "accept":
                    // Complete short quest IDs
                    addQuestIdCompletions(sender, args[1], completions);
                    break;
                case "prices":
                    // Complete material names
                    addMaterialCompletions(args[1], completions);
                    break;
            }
        } else if (args.length == 3) {
            String subcommand = args[0].toLowerCase();

            // A third argument is completed only for "trade"; for example, a partial "1" offers
            // both 1 and 16.
            if (subcommand.equals("trade")) {
                // Complete quantities
                addQuantityCompletions(args[2], completions);
            }
        }

        return completions;
    }

    /**
     * Suggests names from a fixed lowercase list; a partial "i" yields iron_ingot, iron_sword and
     * iron_pickaxe.
     */
    private void addMaterialCompletions(String partial, List<String> completions) {
        // Common villager-tradeable materials
        String[] commonMaterials = {
            "wheat", "iron_ingot", "gold_ingot", "diamond", "emerald",
            "oak_planks", "stone", "coal", "cobblestone", "dirt",
            "bread", "cooked_beef", "cooked_porkchop", "apple",
            "iron_sword", "iron_pickaxe", "diamond_sword", "diamond_pickaxe",
            "wood", "logs", "sand", "gravel", "sandstone"
        };

        for (String material : commonMaterials) {
            if (material.toLowerCase().startsWith(partial.toLowerCase())) {
                completions.add(material);
            }
        }
    }

    private void addQuantityCompletions(String partial, List<String> completions) {
        // Common quantities
        String[] commonQuantities = {"1", "16", "32", "64"};

        for (String quantity : commonQuantities) {
            // Digits need no case folding, so a plain prefix test is enough; an empty partial
            // offers all four amounts.
            if (quantity.startsWith(partial)) {
                completions.add(quantity);
            }
        }
    }

    private void addQuestIdCompletions(CommandSender sender, String partial, List<String> completions) {
        // Only a player has a location from which to find a nearest village, so console and other
        // senders get no quest IDs.
        if (!(sender instanceof Player player)) return;

        // Get nearest village
        Village nearestVillage = villageManager.getNearestVillage(player.getLocation());
        if (nearestVillage == null || nearestVillage.getActiveQuests() == null) return;

        // Add active quest UUIDs (shortened for convenience)
        for (Quest quest : nearestVillage.getActiveQuests()) {
            // Quests already IN_PROGRESS, finished or past their deadline are left out, so only
            // quests still open for acceptance appear.
            if (quest.getStatus() == Quest.QuestStatus.ACTIVE && !quest.isExpired()) {
                // The first eight characters of the UUID's canonical string are its leading hex
                // digits, up to the first hyphen.
                String questId = quest.getQuestId().toString().substring(0, 8); // Short UUID
                if (questId.toLowerCase().startsWith(partial.toLowerCase())) {
                    // The suggestion is the short ID followed by a spaced hyphen and the quest
                    // title.
                    completions.add(questId + " - " + quest.getTitle());
                }
            }
        }
    }
}
