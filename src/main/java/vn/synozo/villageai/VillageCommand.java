/*
 * Handles /villageai for senders holding villageai.admin. "reload" rereads config.yml, logs the
 * validator's findings on it, has each village economy reread its own settings and restarts the
 * tick task. "save" writes the villages at once, and any other word, or none, prints the help. Tab
 * completion offers the subcommands whose names start with the typed first argument.
 */
package vn.synozo.villageai;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import vn.synozo.villageai.economy.VillageEconomy;
import vn.synozo.villageai.util.VillageValidator;

/**
 * /villageai — admin command to reload the configuration or save the villages now.
 *
 * Subcommands:
 *   reload   Reload config.yml and economy_config.yml and restart the tick task
 *   save     Save villages.yml now
 */
public class VillageCommand implements CommandExecutor, TabCompleter {

    private final VillageAIPlugin plugin;

    public VillageCommand(VillageAIPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Checked before the arguments, so a sender without the permission gets no help text
        // either; returning true keeps Bukkit from printing the command's usage line.
        if (!sender.hasPermission("villageai.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        // No argument maps to the empty string, which falls through to the help; lowercasing lets
        // "RELOAD" match.
        switch (args.length == 0 ? "" : args[0].toLowerCase()) {
            case "reload" -> {
                // The config is reread first so that the validator and the economies below see the
                // new values.
                plugin.reloadConfig();
                VillageValidator.validatePluginConfig().logResults();
                for (Village v : plugin.getVillageManager().getAllVillages()) {
                    VillageEconomy eco = v.getEconomy();
                    // Villages without an economy are skipped.
                    if (eco != null) eco.reloadEconomyConfig();
                }
                // The tick interval is read when the task starts, so a new value needs a restart.
                plugin.restartTickTask();
                sender.sendMessage(ChatColor.GREEN + "VillageAI configuration reloaded.");
            }
            case "save" -> {
                plugin.saveVillages();
                sender.sendMessage(ChatColor.GREEN + "Villages saved.");
            }
            default -> sendHelp(sender);
        }
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD  + "--- VillageAI Commands ---");
        sender.sendMessage(ChatColor.YELLOW + "/villageai reload " + ChatColor.GRAY + "Reload the configuration");
        sender.sendMessage(ChatColor.YELLOW + "/villageai save   " + ChatColor.GRAY + "Save villages now");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by lowercase prefix: "r" gives [reload] and "s"
        // gives [save]; later arguments get an empty list.
        if (args.length == 1)
            return List.of("reload", "save").stream()
                .filter(x -> x.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        return Collections.emptyList();
    }
}
