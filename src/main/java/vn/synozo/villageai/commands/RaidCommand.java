/*
 * Handles the /villageraid admin command, and every path, help included, first requires the
 * villageai.admin permission. The start, stop and status subcommands each need a player sender,
 * resolve the village nearest that player, and delegate to RaidManager. Each subcommand reports
 * its outcome back from the boolean or session RaidManager returns. The command itself keeps no
 * raid state between calls.
 */
package vn.synozo.villageai.commands;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import vn.synozo.villageai.Village;
import vn.synozo.villageai.VillageAIPlugin;
import vn.synozo.villageai.VillageManager;
import vn.synozo.villageai.raid.RaidManager;

/**
 * /villageraid — admin command to start, stop or query raids.
 *
 * Subcommands:
 *   start    Start a raid on the nearest village
 *   stop     Stop a raid in progress on the nearest village
 *   status   Show active-raid status at the nearest village
 */
@SuppressWarnings("deprecation")
public class RaidCommand implements CommandExecutor, TabCompleter {

    private final VillageAIPlugin plugin;
    private final VillageManager  manager;
    private final RaidManager     raidManager;

    public RaidCommand(VillageAIPlugin plugin, VillageManager manager, RaidManager raidManager) {
        this.plugin      = plugin;
        this.manager     = manager;
        this.raidManager = raidManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission check comes first, so even the help list and the console require
        // villageai.admin.
        if (!sender.hasPermission("villageai.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands are matched case-insensitively, and anything unrecognised shows the help
        // list.
        switch (args[0].toLowerCase()) {

            case "start" -> {
                // The three subcommands need the sender's location, so a console sender is turned
                // away here while still being allowed the help list.
                if (!(sender instanceof Player p)) { sender.sendMessage("Player only."); return true; }
                Village v = manager.getNearestVillage(p.getLocation());
                if (v == null) { p.sendMessage(ChatColor.RED + "No village nearby."); return true; }
                // startRaid's result picks the message: true means a raid began, false is reported
                // as one already running.
                if (raidManager.startRaid(v)) {
                    p.sendMessage(ChatColor.GREEN + "Raid started!");
                } else {
                    p.sendMessage(ChatColor.YELLOW + "Village is already being raided.");
                }
            }

            case "stop" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("Player only."); return true; }
                Village v = manager.getNearestVillage(p.getLocation());
                if (v == null) { p.sendMessage(ChatColor.RED + "No village nearby."); return true; }
                // stopRaid's result picks the message: false is reported as no raid in progress.
                if (raidManager.stopRaid(v)) {
                    p.sendMessage(ChatColor.GREEN + "Raid stopped.");
                } else {
                    p.sendMessage(ChatColor.YELLOW + "No raid in progress.");
                }
            }

            case "status" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("Player only."); return true; }
                Village v = manager.getNearestVillage(p.getLocation());
                if (v == null) { p.sendMessage(ChatColor.RED + "No village nearby."); return true; }
                // getSession is only reached after isRaiding reports a raid, so the session is
                // read only for a village being raided.
                if (!raidManager.isRaiding(v)) {
                    p.sendMessage(ChatColor.GREEN + "No raid in progress.");
                    return true;
                }
                RaidManager.RaidSession s = raidManager.getSession(v);
                // Shows the wave progress and the count of spawned mobs still tracked by the
                // session, e.g. "Raid — Wave 2/5 — 7 mobs remaining".
                p.sendMessage(ChatColor.YELLOW + "Raid — Wave " + s.getCurrentWave() + "/" + s.getMaxWaves()
                    + " — " + s.getSpawnedMobs().size() + " mobs remaining");
            }

            default -> sendHelp(sender);
        }
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD  + "--- Raid Commands ---");
        sender.sendMessage(ChatColor.YELLOW + "/villageraid start  " + ChatColor.GRAY + "Start raid at nearest village");
        sender.sendMessage(ChatColor.YELLOW + "/villageraid stop   " + ChatColor.GRAY + "Stop active raid");
        sender.sendMessage(ChatColor.YELLOW + "/villageraid status " + ChatColor.GRAY + "Current raid status");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by lower-cased prefix; later arguments get an
        // empty list.
        if (args.length == 1)
            return List.of("start","stop","status").stream()
                .filter(x -> x.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        return Collections.emptyList();
    }
}
