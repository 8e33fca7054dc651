// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/** The server: worlds, the plug-in loader, events, commands, permissions and a tick-driven scheduler. */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final Logger logger = logger("");
    private final File root;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<EventMethod> handlers = new CopyOnWriteArrayList<>();
    private final Set<String> enabledPlugins = ConcurrentHashMap.newKeySet();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Queue<Task> scheduled = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    private record EventMethod(Plugin plugin, Listener listener, Method method) {}

    /** A task that runs when the server reaches its tick, then every period ticks if it has one. */
    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long delay, long period) {
            // As on Bukkit: a period of 0 repeats every tick, a negative one runs once.
            this.plugin = plugin; this.body = body; this.period = period == 0 ? 1 : period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    /** A logger whose records go to standard output and to {@link #log}. */
    public Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        String prefix = name.isEmpty() ? "" : "[" + name + "] ";
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String line = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                        + r.getLevel() + "]: " + prefix + r.getMessage();
                log.add(line);
                System.out.println(line);
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    public StandInWorld createWorld(String name) {
        StandInWorld w = new StandInWorld(this, name);
        worlds.put(name, w);
        return w;
    }

    /** Reads plugin.yml from the class path and creates its main class, as the plug-in loader does. */
    public JavaPlugin loadPlugin() throws ReflectiveOperationException, java.io.IOException {
        Map<String, Object> yaml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new java.io.FileNotFoundException("plugin.yml is not on the class path");
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        description.getPermissions().forEach((perm, p) ->
                permissionDefaults.put(perm, String.valueOf(p == null ? "op" : p.getOrDefault("default", "op"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), logger(description.getName()));
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        // An exception from onEnable reaches the caller here, while Bukkit logs it and carries on;
        // and the name counts as enabled only after onEnable returns, so isPluginEnabled gives
        // false for the plug-in during its own onEnable, where on Bukkit it already gives true.
        plugin.onEnable();
        enabledPlugins.add(plugin.getName());
    }

    /** Disables the plug-in, then drops its listeners and tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        logger.info("Disabling " + plugin.getName());
        enabledPlugins.remove(plugin.getName());
        plugin.onDisable();
        handlers.removeIf(h -> h.plugin() == plugin);
        scheduled.forEach(t -> { if (t.plugin == plugin) t.cancel(); });
        tasks.forEach(t -> { if (t.plugin == plugin) t.cancel(); });
    }

    /** Counts another plug-in, such as PlaceholderAPI, as enabled. */
    public void markEnabled(String pluginName) { enabledPlugins.add(pluginName); }

    public long getCurrentTick() { return currentTick; }

    /** One server tick: due tasks run in order, then the worlds advance. */
    public void tick() {
        currentTick++;
        for (Task t; (t = scheduled.poll()) != null; ) tasks.add(t);
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (!t.cancelled && t.due <= currentTick) due.add(t);
        due.sort(Comparator.comparingLong(t -> t.due));
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (RuntimeException e) {
                logger.log(java.util.logging.Level.WARNING, "Task of " + t.plugin.getName() + " threw", e);
            }
            if (t.period > 0) t.due = currentTick + t.period; else t.cancel();
        }
        tasks.removeIf(Task::isCancelled);
        worlds.values().forEach(StandInWorld::tick);
    }

    public boolean hasPermission(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            // Only these two spellings mean not-op here; Bukkit also accepts others such as
            // "notop", which this switch treats as op.
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    private PluginCommand command(String label) {
        for (JavaPlugin p : plugins) if (p.getCommand(label) != null) return p.getCommand(label);
        return null;
    }

    /** Runs "/label args…" through the command's executor; a false answer shows its usage. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase();
        PluginCommand cmd = command(label);
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        logger.info(sender.getName() + " issued server command: " + line.trim());
        try {
            // The command's permission is not tested first, whereas Bukkit's PluginCommand checks
            // it and refuses with its permission message.
            if (!cmd.getExecutor().onCommand(sender, cmd, label, Arrays.copyOfRange(words, 1, words.length)))
                sender.sendMessage(cmd.getUsage().replace("<command>", label));
        } catch (RuntimeException e) {
            logger.log(java.util.logging.Level.SEVERE, "Unhandled exception executing " + line, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** What the command's tab completer offers for a partly typed line; its last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = command(words[0].toLowerCase());
        if (cmd == null) return List.of();
        TabCompleter completer = cmd.getTabCompleter() != null ? cmd.getTabCompleter()
                : cmd.getExecutor() instanceof TabCompleter t ? t : null;
        List<String> offered = completer == null ? null
                : completer.onTabComplete(sender, cmd, words[0], Arrays.copyOfRange(words, 1, words.length));
        // With no completer or a null answer this gives an empty list, whereas Bukkit then offers
        // the names of online players.
        return offered == null ? List.of() : offered;
    }

    // ── Server ────────────────────────────────────────────────────────────

    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override
    public Entity getEntity(UUID id) {
        for (StandInWorld w : worlds.values()) {
            Entity e = w.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // Any size is taken here, whereas Bukkit throws IllegalArgumentException unless the size
        // is a multiple of 9.
        return new StandInInventory(holder, size, title);
    }

    // ── PluginManager ─────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            // Only public methods are found here; Bukkit also registers the listener class's own
            // non-public handler methods.
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                handlers.add(new EventMethod(plugin, listener, m));
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order and even for a cancelled event, whereas Bukkit orders
        // them by EventPriority and skips ignoreCancelled handlers once the event is cancelled.
        for (EventMethod h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(java.util.logging.Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override public boolean isPluginEnabled(String name) { return enabledPlugins.contains(name); }

    // ── BukkitScheduler ───────────────────────────────────────────────────

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, delay, period);
        scheduled.add(t);
        return t;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, -1);
        Thread thread = new Thread(() -> { if (!t.cancelled) task.run(); }, plugin.getName() + " async task");
        thread.setDaemon(true);
        thread.start();
        return t;
    }
}
