/*
 * Plugin entry point that builds the village, raid and storage services and wires commands and
 * listeners. It loads saved villages asynchronously and applies them on the main thread. It runs a
 * repeating tick and an optional autosave. On shutdown it cancels those tasks, stops raids and
 * saves synchronously. Villages are stored as serialized VillageSnapshot entries keyed village-0,
 * village-1 and so on.
 */
package vn.synozo.villageai;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vn.synozo.villageai.commands.EconomyCommand;
import vn.synozo.villageai.commands.RaidCommand;
import vn.synozo.villageai.commands.VillageTradeTabCompleter;
import vn.synozo.villageai.placeholder.VillageAIPlaceholders;
import vn.synozo.villageai.raid.RaidManager;
import vn.synozo.villageai.util.AsyncVillageStorage;

public final class VillageAIPlugin extends JavaPlugin {

    private BukkitTask tickTask;
    private BukkitTask autosaveTask;
    private VillageManager manager;
    private RaidManager raidManager;
    private AsyncVillageStorage asyncStorage;

    private static VillageAIPlugin instance;

    public static VillageAIPlugin getInstance() { return instance; }

    @Override
    public void onEnable() {
        // Set before anything else because Village and other classes reach the config and manager
        // through getInstance.
        instance = this;

        saveDefaultConfig();
        saveResource("economy_config.yml", false);

        // Must happen before loading so that cfg.get returns VillageSnapshot objects rather than
        // raw maps.
        ConfigurationSerialization.registerClass(VillageSnapshot.class);

        manager      = new VillageManager();
        raidManager  = new RaidManager(this);
        asyncStorage = new AsyncVillageStorage(this);

        if (!getDataFolder().exists()) getDataFolder().mkdirs();

        loadVillages();

        Bukkit.getPluginManager().registerEvents(new VillageListener(manager, raidManager), this);

        VillageCommand cmd = new VillageCommand(this);
        getCommand("villageai").setExecutor(cmd);
        getCommand("villageai").setTabCompleter(cmd);

        EconomyCommand ecoCmd = new EconomyCommand(this, manager, raidManager);
        getCommand("vtrade").setExecutor(ecoCmd);
        getCommand("vtrade").setTabCompleter(new VillageTradeTabCompleter(manager));

        RaidCommand raidCmd = new RaidCommand(this, manager, raidManager);
        getCommand("villageraid").setExecutor(raidCmd);
        getCommand("villageraid").setTabCompleter(raidCmd);

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new VillageAIPlaceholders(this, manager).register();
            getLogger().info("PlaceholderAPI hooked.");
        }

        startTickTask();
        startAutosaveTask();

        getLogger().info("VillageAI v" + getDescription().getVersion()
                + " enabled — " + manager.getVillageCount() + " villages loaded.");
    }

    public void startTickTask() {
        long interval = getConfig().getLong("village.tick_interval", 40L);
        // The interval serves as both the first delay and the period. With 40 ticks, manager::tick
        // runs every 2 s on the main thread.
        tickTask = Bukkit.getScheduler().runTaskTimer(
                this, manager::tick, interval, interval);
    }

    public void restartTickTask() {
        if (tickTask != null) tickTask.cancel();
        startTickTask();
    }

    private void startAutosaveTask() {
        if (!getConfig().getBoolean("autosave.enabled", true)) return;
        long intervalMinutes = getConfig().getLong("autosave.interval_minutes", 5L);
        // Minutes to server ticks at 20 per second: 5 minutes gives 5 × 60 × 20 = 6,000 ticks.
        long ticks = intervalMinutes * 60L * 20L;

        // The snapshot is built on the main thread where world state is read; only the write is
        // handed to the async storage.
        autosaveTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            FileConfiguration cfg = buildVillagesConfig();
            asyncStorage.saveVillagesAsync(cfg).thenAccept(ok -> {
                if (!ok) getLogger().warning("[VillageAI] Autosave failed.");
            });
        }, ticks, ticks);
    }

    @Override
    public void onDisable() {
        if (tickTask != null) tickTask.cancel();
        if (autosaveTask != null) autosaveTask.cancel();
        raidManager.stopAll();
        // Saving is synchronous here so the data is written before the manager is cleared and the
        // plugin unloads.
        saveVillagesSync();
        if (manager != null) manager.clear();
        getLogger().info("VillageAI disabled.");
        instance = null;
    }

    private FileConfiguration buildVillagesConfig() {
        FileConfiguration cfg = new YamlConfiguration();
        // Keys follow the order of getAllVillages, so a village's key number can differ between
        // saves.
        int i = 0;
        for (Village v : manager.getAllVillages())
            cfg.set("village-" + i++, new VillageSnapshot(v));
        return cfg;
    }

    private void saveVillagesSync() {
        FileConfiguration cfg = buildVillagesConfig();
        boolean ok = asyncStorage.saveVillagesSync(cfg);
        getLogger().info("[VillageAI] " + (ok ? "Saved " : "Failed to save ")
                + manager.getVillageCount() + " villages.");
    }

    public void saveVillages() { saveVillagesSync(); }

    private void loadVillages() {
        // The loading flag stays set until the main-thread callback finishes, including the early
        // return when there is no data.
        manager.setLoading(true);

        asyncStorage.loadVillagesAsync().thenAccept(cfg -> {
            // Restoring villages touches the world and the manager, so the async load result is
            // handed back to the main thread.
            Bukkit.getScheduler().runTask(this, () -> {
                try {
                    if (cfg == null || !asyncStorage.validateVillageData(cfg)) {
                        getLogger().info("[VillageAI] No valid village data — starting fresh.");
                        return;
                    }
                    int loaded = 0, failed = 0;
                    for (String key : cfg.getKeys(false)) {
                        try {
                            // A key that does not hold a VillageSnapshot throws ClassCastException
                            // here. It is counted as failed and does not stop the remaining keys.
                            VillageSnapshot snap = (VillageSnapshot) cfg.get(key);
                            if (snap != null) {
                                Village v = snap.restore(getServer());
                                if (v != null) { manager.restoreVillage(v); loaded++; }
                                else failed++;
                            }
                        } catch (Exception e) {
                            getLogger().warning("[VillageAI] Failed to load " + key
                                    + ": " + e.getMessage());
                            failed++;
                        }
                    }
                    getLogger().info("[VillageAI] Loaded " + loaded + " villages ("
                            + failed + " failed).");
                    // Old backups are trimmed only when valid data was found, and at most 5 are
                    // kept.
                    asyncStorage.cleanupOldBackups(5);
                } finally {
                    manager.setLoading(false);
                }
            });
        });
    }

    public VillageManager getVillageManager() { return manager; }
    public RaidManager getRaidManager()        { return raidManager; }
}
