// The example server (see README): a stand-in for a Minecraft server that loads VillageAI from
// plugin.yml, puts one player in a flat world, ticks 20 times a second and takes the player's
// commands and actions from standard input. It is not a Minecraft server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class ExampleServer {
    static final String HELP = String.join("\n",
            "/<command> [args]            run a command as the player",
            "console /<command> [args]    run a command from the server console",
            "tab /<command> [args]        what tab completion offers (end with a space for the next word)",
            "summon <type> [profession] [dx dz]  summon an entity near the player (default 2 blocks east)",
            "door [dx dz]                 place an open oak door near the player (default 1 block east)",
            "blocks                       list placed blocks, doors with their state",
            "time [ticks]                 show or set the time of day (night is 12300-23850)",
            "give <material> [amount]     give the player items",
            "inv                          show the player's inventory and the open inventory",
            "list                         entities within 128 blocks: #id, type, name, health",
            "rightclick <id>              right-click an entity",
            "hit <id> [damage] [by-id]    hit an entity (as the player, or as entity by-id)",
            "click <slot>                 click a slot of the open inventory",
            "close                        close the open inventory",
            "move <x> <z>                 move the player",
            "op | deop                    grant or revoke operator",
            "papi <text>                  resolve %placeholders% in a text for the player",
            "wait <seconds>               let the server run before the next line",
            "stop                         disable the plug-in (it saves) and stop");

    public final StandInServer server;
    public final StandInWorld world;
    public final JavaPlugin plugin;
    public final StandInPlayer player;
    public final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { System.out.println(message.replaceAll("\u00a7.", "")); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private long waitUntil;
    private boolean stopped;

    /** Creates the world, loads and enables the plug-in with PlaceholderAPI present, and adds the player. */
    public ExampleServer(File root) throws ReflectiveOperationException, IOException {
        server = new StandInServer(root);
        world = server.createWorld("world");
        PlaceholderAPI.unregisterAll();
        server.markEnabled("PlaceholderAPI");
        plugin = server.loadPlugin();
        server.enablePlugin(plugin);
        player = world.join("Steve", new Location(world, 0.5, StandInWorld.GROUND + 1, 0.5));
    }

    public static void main(String[] args) throws Exception {
        ExampleServer ex = new ExampleServer(new File(args.length > 0 ? args[0] : "example-server"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // end of input stops the server as "stop" does
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        ex.waitUntil = 20;
        System.out.println("Done. Type help for the player's actions.");
        long next = System.nanoTime();
        while (!ex.stopped) {
            for (String line; ex.server.getCurrentTick() >= ex.waitUntil && !ex.stopped && (line = lines.poll()) != null; ) {
                System.out.println("> " + line);
                ex.run(line);
            }
            if (ex.stopped) break;
            ex.server.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }

    /** Runs one line of input. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        String rest = line.replaceFirst("^\\s*\\S+\\s*", "");
        try {
            if (w[0].startsWith("/")) { server.dispatchCommand(player, line); return; }
            switch (w[0].toLowerCase()) {
                case "" -> { }
                case "help" -> System.out.println(HELP);
                case "console" -> server.dispatchCommand(console, rest);
                case "tab" -> System.out.println(server.tabComplete(player, rest));
                case "summon" -> summon(w);
                case "door" -> {
                    Location at = near(w, 1, 1);
                    at.getBlock().setBlockData(new StandInBlockData.OfDoor(Material.OAK_DOOR, true));
                    System.out.println("Placed an open door at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
                }
                case "blocks" -> world.describeBlocks().forEach(System.out::println);
                case "time" -> {
                    if (w.length > 1) world.setTime(Long.parseLong(w[1]));
                    System.out.println("Time: " + world.getTime());
                }
                case "give" -> {
                    ItemStack stack = new ItemStack(Material.valueOf(w[1].toUpperCase()), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                    player.getInventory().addItem(stack).values().forEach(left -> world.dropItemNaturally(player.getLocation(), left));
                    System.out.println("Gave " + stack);
                }
                case "inv" -> {
                    System.out.println("Inventory: " + ((StandInInventory) player.getInventory()).describe());
                    if (player.getOpenInventory() != null && player.getOpenInventory().getTopInventory() instanceof StandInInventory top)
                        System.out.println("Open: " + top.getTitle().replaceAll("\u00a7.", "") + " " + top.describe());
                }
                case "list" -> world.getNearbyEntities(player.getLocation(), 128, 128, 128).forEach(e -> {
                    if (e != player) System.out.println(e.toString().replaceAll("\u00a7.", ""));
                });
                case "rightclick" -> server.callEvent(new PlayerInteractEntityEvent(player, entity(w[1])));
                case "hit" -> {
                    LivingEntity target = (LivingEntity) entity(w[1]);
                    target.damage(w.length > 2 ? Double.parseDouble(w[2]) : 1, w.length > 3 ? entity(w[3]) : player);
                    System.out.println(target);
                }
                case "click" -> System.out.println(player.click(Integer.parseInt(w[1])) ? "Took the item." : "Nothing moved.");
                case "close" -> player.closeInventory();
                case "move" -> {
                    player.teleport(Double.parseDouble(w[1]), StandInWorld.GROUND + 1, Double.parseDouble(w[2]));
                    System.out.println("Steve is at " + player.getLocation());
                }
                case "op", "deop" -> {
                    player.setOp(w[0].equalsIgnoreCase("op"));
                    System.out.println("Steve is " + (player.isOp() ? "" : "no longer ") + "an operator.");
                }
                case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(player, rest));
                case "wait" -> waitUntil = server.getCurrentTick() + Math.round(Double.parseDouble(w[1]) * 20);
                case "stop" -> stop();
                default -> System.out.println("Unknown action " + w[0] + "; type help.");
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot " + line.trim() + ": " + e);
        }
    }

    /** Disables the plug-in, which saves its villages. */
    public void stop() {
        if (stopped) return;
        server.disablePlugin(plugin);
        stopped = true;
    }

    private void summon(String[] w) {
        EntityType type = EntityType.valueOf(w[1].toUpperCase());
        int at = w.length > 2 && !w[2].matches("-?\\d+") ? 3 : 2;
        Location loc = near(w, at, 2);
        Entity e;
        if (type == EntityType.VILLAGER) {
            StandInVillager v = new StandInVillager(world, loc);
            if (at == 3) v.setProfession(profession(w[2]));
            e = world.spawn(v);
        } else {
            e = world.spawnEntity(loc, type);
        }
        System.out.println("Summoned " + e);
    }

    /** The player's block moved by the dx dz found at w[at], or by defaultDx east. */
    private Location near(String[] w, int at, int defaultDx) {
        Location l = player.getLocation();
        Location block = new Location(world, l.getBlockX(), l.getBlockY(), l.getBlockZ());
        return w.length > at + 1
                ? block.add(Integer.parseInt(w[at]), 0, Integer.parseInt(w[at + 1]))
                : block.add(defaultDx, 0, 0);
    }

    private static Villager.Profession profession(String name) {
        try {
            return (Villager.Profession) Villager.Profession.class.getField(name.toUpperCase()).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown profession " + name);
        }
    }

    private Entity entity(String id) {
        int n = Integer.parseInt(id.replace("#", ""));
        for (StandInEntity e : world.getEntities()) if (e.getEntityId() == n) return e;
        throw new IllegalArgumentException("no entity #" + n);
    }
}
