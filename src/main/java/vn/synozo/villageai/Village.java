/*
 * Models one village as a set of member villagers around a fixed center, plus per-player
 * reputation, golems it spawned, quests, an economy, villager names and upgrades. The work happens
 * in tick. Each call runs golem cleanup, the economy update, quest and name-tag refreshes,
 * reputation decay and night handling. A separate throttle then limits morale buffs, particles and
 * hostility detection. Hostility detection drives a state machine: SAFE or NIGHT goes to ALERT
 * when a hostile player is near, ALERT goes to DEFENDING after a delay, and either returns to SAFE
 * once no hostile player remains. Most Village methods read settings through the plugin singleton,
 * so they need the plugin to be enabled.
 */
package vn.synozo.villageai;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import vn.synozo.villageai.economy.Quest;
import vn.synozo.villageai.economy.QuestGenerator;
import vn.synozo.villageai.economy.VillageEconomy;
import vn.synozo.villageai.economy.VillagerName;
import vn.synozo.villageai.economy.VillagerNameManager;
import vn.synozo.villageai.upgrade.UpgradeManager;
import vn.synozo.villageai.upgrade.VillageUpgrade;

public class Village {

    private final VillageId id;
    private final Location center;
    private final Set<UUID> members = Collections.synchronizedSet(new HashSet<>());
    /**
     * Per-player score; a player with no entry counts as 0 everywhere it is read.
     */
    private final Map<UUID, Integer> reputation = new ConcurrentHashMap<>();
    /**
     * UUIDs of golems spawned by defend. Dead or missing golems are dropped by cleanupGolems
     * before each count.
     */
    private final Set<UUID> golems = Collections.synchronizedSet(new HashSet<>());

    private VillageEconomy economy;
    private final List<Quest> activeQuests = new CopyOnWriteArrayList<>();
    private QuestGenerator questGenerator;
    /**
     * Starts at 0, so the first tick always generates quests; the same holds for the name-tag
     * timestamp below.
     */
    private long lastQuestGeneration = 0;
    private static final long QUEST_GEN_INTERVAL = 86_400_000L;

    private final VillagerNameManager nameManager;
    private final UpgradeManager upgradeManager;

    /**
     * NIGHT is entered only from SAFE in tickNight. ALERT and DEFENDING are set only inside tick's
     * defense branch.
     */
    private VillageState state = VillageState.SAFE;
    /**
     * Time the current alert began, or -1 while no alert is running.
     */
    private long hostileSince = -1;
    private long lastTick = 0;
    private long lastBellSound = 0;
    private long lastReputationDecay = 0;
    private long lastVillagerNameUpdate = 0;

    /**
     * Cached results of the last player scan, refreshed at most every 5 s by hostilityhelper
     * hasHostilePlayerNearby.
     */
    private final Set<UUID> nearbyPlayerIds = Collections.synchronizedSet(new HashSet<>());
    private long lastPlayerCheck = 0;

    /**
     * Door positions shared by closeAllDoors and raiseAlert; each may fill it, and cleanup empties
     * it.
     */
    private final Set<Location> cachedDoorLocations = Collections.synchronizedSet(new HashSet<>());
    private long lastDoorCheck = 0;

    private final Map<UUID, Long> interactCooldowns = new ConcurrentHashMap<>();

    public Village(VillageId id, Location center) {
        this.id = id;
        this.center = center;
        this.economy = new VillageEconomy(this);
        this.questGenerator = new QuestGenerator();
        this.nameManager = new VillagerNameManager();
        this.upgradeManager = new UpgradeManager();
    }

    // ── Membership ────────────────────────────────────────────────────────────

    public void addMember(Villager v) {
        // Records the villager in three places: this set, the manager's villager-to-village index,
        // and its name tag.
        members.add(v.getUniqueId());
        VillageManager mgr = VillageAIPlugin.getInstance().getVillageManager();
        if (mgr != null) mgr.addVillagerToVillage(id, v.getUniqueId());
        if (nameManager != null) nameManager.updateVillagerNameTag(v);
    }

    /**
     * Mirrors addMember: drops the UUID here, from the manager's index and from the name manager.
     */
    public void removeMember(UUID id) {
        members.remove(id);
        VillageManager mgr = VillageAIPlugin.getInstance().getVillageManager();
        if (mgr != null) mgr.removeVillagerFromVillage(id);
        if (nameManager != null) nameManager.removeVillagerName(id);
    }

    public boolean hasMember(UUID id) { return members.contains(id); }

    // ── Reputation ────────────────────────────────────────────────────────────

    public void addReputation(UUID p, int d) { reputation.merge(p, d, Integer::sum); }

    /**
     * The threshold is read on every call, so a config reload applies at once. With the default
     * -30, a score of -30 is hostile and -29 is not; an unknown player (0) is never hostile unless
     * the threshold is set at 0 or above.
     */
    public boolean isHostile(UUID p) {
        int threshold = VillageAIPlugin.getInstance()
                .getConfig().getInt("reputation.hostile_threshold", -30);
        return reputation.getOrDefault(p, 0) <= threshold;
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    public void tick(VillageManager manager) {
        // Everything above the tick_interval check runs on every call; only morale buffs,
        // particles and the defense state machine are throttled.
        long now = System.currentTimeMillis();
        FileConfiguration cfg = VillageAIPlugin.getInstance().getConfig();

        cleanupGolems();

        if (economy != null) economy.updateEconomy();

        // QUEST_GEN_INTERVAL is 86,400,000 ms, one day; name tags refresh every 300,000 ms (5
        // minutes).
        if (now - lastQuestGeneration > QUEST_GEN_INTERVAL) {
            generateNewQuests();
            lastQuestGeneration = now;
        }

        if (now - lastVillagerNameUpdate > 300_000L) {
            updateAllVillagerNameTags();
            lastVillagerNameUpdate = now;
        }

        // Each decay step moves scores by at most 1. With the 30 s default, a score of -5 needs
        // five steps (about 2.5 minutes) to reach 0 and be removed.
        long decayInterval = cfg.getLong("reputation.decay_interval", 30_000L);
        if (now - lastReputationDecay > decayInterval) {
            decayReputation(cfg.getBoolean("reputation.passive_gain", true));
            lastReputationDecay = now;
        }

        if (cfg.getBoolean("night.enabled", true)) {
            tickNight(cfg);
        }

        // tick_interval is in server ticks of 50 ms: the default 40 gives 2,000 ms between defense
        // passes.
        long tickMs = cfg.getLong("village.tick_interval", 40L) * 50L;
        if (now - lastTick < tickMs) return;
        lastTick = now;

        if (cfg.getBoolean("features.morale_buffs.enabled", true)) {
            applyMoraleBuffs(cfg);
        }

        if (cfg.getBoolean("defense.enable_particles", true)
                && state != VillageState.SAFE && state != VillageState.NIGHT) {
            showParticles();
        }

        // Detection radius is the base radius plus the watchtower bonus when that upgrade is
        // owned, for example 64 + 32 = 96.
        boolean hostile = hasHostilePlayerNearby(
                cfg.getInt("village.check_radius", 64)
                + (upgradeManager.hasUpgrade(VillageUpgrade.WATCHTOWER)
                        ? cfg.getInt("upgrades.watchtower.detection_radius_bonus", 32) : 0));

        // From NIGHT or SAFE nothing changes here. Leaving ALERT or DEFENDING clears the alert
        // start and removes every tracked golem.
        if (!hostile) {
            if (state == VillageState.ALERT || state == VillageState.DEFENDING) {
                state = VillageState.SAFE;
                hostileSince = -1;
                despawnGolems(manager);
            }
            return;
        }

        // hostileSince is set only on entry to ALERT, so a continuing alert keeps its original
        // start time.
        if (state == VillageState.SAFE || state == VillageState.NIGHT) {
            state = VillageState.ALERT;
            hostileSince = now;
        }

        long duration = now - hostileSince;
        long defDelay = cfg.getLong("defense.alert_to_defense_delay", 10_000L);

        // duration is never negative once hostileSince has been set, so raiseAlert runs on every
        // defense tick. defend waits until the alert has lasted defDelay ms (10 s by default).
        if (duration >= 0)        raiseAlert(now, cfg);
        if (duration >= defDelay) defend(manager, cfg);
    }

    // ── Night logic ───────────────────────────────────────────────────────────

    private void tickNight(FileConfiguration cfg) {
        World w = center.getWorld();
        if (w == null) return;
        long time = w.getTime();
        // Minecraft day time in ticks; 12300 to 23850 inclusive counts as night.
        boolean isNight = time >= 12300 && time <= 23850;

        // A village in ALERT or DEFENDING at dusk stays in that state. It only enters NIGHT after
        // returning to SAFE while it is still night.
        if (isNight && state == VillageState.SAFE) {
            state = VillageState.NIGHT;
            if (cfg.getBoolean("night.close_doors_at_night", true)) {
                closeAllDoors();
            }
        } else if (!isNight && state == VillageState.NIGHT) {
            state = VillageState.SAFE;
        }
    }

    private void closeAllDoors() {
        World w = center.getWorld();
        if (w == null) return;
        // Doors are scanned only while the cache is empty. raiseAlert refreshes the cache every
        // 10 s during alerts, so at night a previously filled cache may be reused without
        // rescanning.
        if (cachedDoorLocations.isEmpty()) {
            // Scans a cube of side 2r+1 horizontally and 7 blocks vertically; with r = 8 that is
            // 17 × 7 × 17 = 2,023 blocks.
            int r = VillageAIPlugin.getInstance().getConfig().getInt("village.door_radius", 8);
            for (int x = -r; x <= r; x++)
            for (int y = -3; y <= 3; y++)
            for (int z = -r; z <= r; z++) {
                Location loc = new Location(w,
                        center.getBlockX() + x,
                        center.getBlockY() + y,
                        center.getBlockZ() + z);
                if (loc.getBlock().getBlockData() instanceof Door)
                    cachedDoorLocations.add(loc);
            }
        }
        // Each block is re-read because the cached location may no longer hold a door.
        for (Location dl : cachedDoorLocations) {
            Block b = dl.getBlock();
            if (b.getBlockData() instanceof Door door && door.isOpen()) {
                door.setOpen(false);
                b.setBlockData(door);
            }
        }
    }

    // ── Reputation decay ──────────────────────────────────────────────────────

    private void decayReputation(boolean passiveGain) {
        // Negative scores rise by 1 toward 0. Positive scores stay put when passive gain is on and
        // otherwise fall by 1. Zero stays zero.
        reputation.replaceAll((k, v) -> {
            if (v < 0) return v + 1;
            if (v > 0 && passiveGain) return v;
            if (v > 0) return v - 1;
            return v;
        });
        // Removing zero entries keeps the map to players with a non-neutral score, which matches
        // the getOrDefault(…, 0) reads.
        reputation.entrySet().removeIf(e -> e.getValue() == 0);
    }

    // ── Spatial helpers ───────────────────────────────────────────────────────

    private boolean hasHostilePlayerNearby(int radius) {
        World w = center.getWorld();
        if (w == null) return false;

        long now = System.currentTimeMillis();
        // The radius only matters on a refresh, so a watchtower bought mid-cache takes effect
        // within 5 s. Reputation is still checked fresh on every call.
        if (now - lastPlayerCheck > 5_000L) {
            nearbyPlayerIds.clear();
            // getNearbyEntities uses a box with half-size radius on each axis, so corners beyond
            // the spherical distance are included.
            for (Entity e : w.getNearbyEntities(center, radius, radius, radius))
                if (e instanceof Player) nearbyPlayerIds.add(e.getUniqueId());
            lastPlayerCheck = now;
        }

        for (UUID id : nearbyPlayerIds) {
            if (isHostile(id)) return true;
        }
        return false;
    }

    private void applyMoraleBuffs(FileConfiguration cfg) {
        World w = center.getWorld();
        if (w == null) return;

        int minRep = cfg.getInt("features.morale_buffs.min_reputation", 50);
        int speedAmp = cfg.getInt("features.morale_buffs.speed_amp", 1);
        int regenAmp = cfg.getInt("features.morale_buffs.regen_amp", 1);
        int radius = cfg.getInt("village.check_radius", 64);

        boolean highRepPresent = false;
        for (Player p : w.getPlayers()) {
            // Compares squared distances to avoid a square root; the long cast keeps radius *
            // radius from overflowing int.
            if (p.getLocation().distanceSquared(center) <= (long) radius * radius
                    && reputation.getOrDefault(p.getUniqueId(), 0) >= minRep) {
                highRepPresent = true;
                break;
            }
        }
        if (!highRepPresent) return;

        // Buffs apply only when at least one qualifying player is in range, and only to members
        // currently loaded as living villagers.
        for (UUID uuid : members) {
            Entity e = Bukkit.getEntity(uuid);
            if (e instanceof Villager v && !v.isDead()) {
                // PotionEffect amplifiers are zero-based, so a configured amp of 1 gives level I.
                // The 100-tick duration is 5 s, and an effect is added only when none of that type
                // is active.
                if (!v.hasPotionEffect(PotionEffectType.SPEED) && speedAmp > 0)
                    v.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, speedAmp - 1));
                if (!v.hasPotionEffect(PotionEffectType.REGENERATION) && regenAmp > 0)
                    v.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, regenAmp - 1));
            }
        }
    }

    private void showParticles() {
        World w = center.getWorld();
        if (w == null) return;
        // Only ALERT and DEFENDING reach here, so ALERT shows happy particles and DEFENDING angry
        // ones.
        Particle p = (state == VillageState.DEFENDING)
                ? Particle.ANGRY_VILLAGER : Particle.HAPPY_VILLAGER;
        w.spawnParticle(p, center.clone().add(0.5, 1.5, 0.5), 5, 0.5, 0.5, 0.5, 0.05);
    }

    // ── Defense stages ────────────────────────────────────────────────────────

    private void raiseAlert(long now, FileConfiguration cfg) {
        World w = center.getWorld();
        if (w == null) return;

        // Unlike closeAllDoors, this rescans on a timer even when the cache is full. Doors placed
        // during an alert are picked up within 10 s.
        if (now - lastDoorCheck > 10_000L) {
            cachedDoorLocations.clear();
            int r = cfg.getInt("village.door_radius", 8);
            for (int x = -r; x <= r; x++)
            for (int y = -3; y <= 3; y++)
            for (int z = -r; z <= r; z++) {
                Location loc = new Location(w,
                        center.getBlockX() + x,
                        center.getBlockY() + y,
                        center.getBlockZ() + z);
                if (loc.getBlock().getBlockData() instanceof Door)
                    cachedDoorLocations.add(loc);
            }
            lastDoorCheck = now;
        }
        for (Location dl : cachedDoorLocations) {
            Block b = dl.getBlock();
            if (b.getBlockData() instanceof Door door && door.isOpen()) {
                door.setOpen(false);
                b.setBlockData(door);
            }
        }

        // The bell plays at most once per cooldown, which defaults to 15 s, even though raiseAlert
        // runs on every defense pass.
        long cooldown = cfg.getLong("defense.bell_sound_cooldown", 15_000L);
        if (now - lastBellSound > cooldown) {
            w.playSound(center, Sound.BLOCK_BELL_USE, 1f, 1f);
            lastBellSound = now;
        }
    }

    private void defend(VillageManager manager, FileConfiguration cfg) {
        state = VillageState.DEFENDING;
        cleanupGolems();

        // At most one golem spawns per defense pass. With the default max of 2, the second one
        // appears on the following pass.
        int maxGolems = cfg.getInt("defense.max_golems", 2);
        if (golems.size() >= maxGolems) return;

        World w = center.getWorld();
        if (w == null) return;
        // The golem spawns one block above the center. Registering it with the manager lets the
        // manager map the golem back to this village.
        IronGolem g = (IronGolem) w.spawnEntity(
                center.clone().add(0, 1, 0), EntityType.IRON_GOLEM);
        g.setPlayerCreated(false);
        golems.add(g.getUniqueId());
        manager.registerGolem(g.getUniqueId(), this);
    }

    /** Unregisters the golems from the manager, removes them from the world and forgets them. */
    private void despawnGolems(VillageManager manager) {
        for (UUID id : golems) {
            manager.removeGolem(id);
            Entity e = Bukkit.getEntity(id);
            if (e != null) e.remove();
        }
        golems.clear();
    }

    private void cleanupGolems() {
        // A null lookup is not an IronGolem, so golems that are removed, unloaded or replaced all
        // drop out here.
        golems.removeIf(id -> {
            Entity e = Bukkit.getEntity(id);
            return !(e instanceof IronGolem) || e.isDead();
        });
    }

    // ── Quests ────────────────────────────────────────────────────────────────

    private void generateNewQuests() {
        if (questGenerator == null) return;
        // Only open quests block a repeat. A completed or expired quest with the same title does
        // not stop a new one.
        Set<String> existingTitles = activeQuests.stream()
                .filter(q -> q.getStatus() != Quest.QuestStatus.COMPLETED && !q.isExpired())
                .map(Quest::getTitle)
                .collect(Collectors.toSet());

        questGenerator.generateQuestsForVillage(this).stream()
                .filter(q -> !existingTitles.contains(q.getTitle()))
                .forEach(activeQuests::add);

        // Pruning runs after adding. A quest generated in this call that is already expired would
        // be removed in the same call.
        activeQuests.removeIf(q -> q.isExpired() || q.getStatus() == Quest.QuestStatus.COMPLETED);
    }

    // ── Trade ─────────────────────────────────────────────────────────────────

    public boolean executeTrade(UUID playerId, Material material, int quantity) {
        if (economy == null) return false;
        boolean ok = economy.executeTrade(playerId, material, quantity);
        // A successful trade adds exactly 1 reputation, whatever the quantity.
        if (ok) addReputation(playerId, 1);
        return ok;
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public VillageEconomy getEconomy() { return economy; }
    /**
     * Returns a snapshot, so callers can iterate or modify it without affecting the village's
     * list.
     */
    public List<Quest> getActiveQuests() { return new CopyOnWriteArrayList<>(activeQuests); }
    public void addQuest(Quest q) { activeQuests.add(q); }
    public void removeQuest(UUID qId) { activeQuests.removeIf(q -> q.getQuestId().equals(qId)); }
    public Quest getQuest(UUID qId) {
        return activeQuests.stream()
                .filter(q -> q.getQuestId().equals(qId))
                .findFirst().orElse(null);
    }

    public VillagerNameManager getNameManager() { return nameManager; }

    public VillagerName getVillagerName(UUID id) {
        return nameManager != null ? nameManager.getAllVillagerNames().get(id) : null;
    }

    public Map<UUID, VillagerName> getAllVillagerNames() {
        // Without a name manager, callers get an empty map that is not linked to any village
        // state.
        return nameManager != null ? nameManager.getAllVillagerNames() : new ConcurrentHashMap<>();
    }

    public void updateAllVillagerNameTags() {
        if (nameManager == null) return;
        World w = center.getWorld();
        if (w == null) return;

        // Name tags refresh only for members within the 64-block box; members farther away keep
        // their old tags until later.
        for (Entity e : w.getNearbyEntities(center, 64, 64, 64)) {
            if (e instanceof Villager v && members.contains(v.getUniqueId()))
                nameManager.updateVillagerNameTag(v);
        }
    }

    public void setVillagerCustomName(UUID id, String first, String last, String profession) {
        if (nameManager == null) return;
        nameManager.setVillagerName(id, first, last, profession);
        World w = center.getWorld();
        if (w == null) return;
        Entity e = w.getEntity(id);
        if (e instanceof Villager v) nameManager.updateVillagerNameTag(v);
    }

    public VillagerNameManager.VillagerNameStats getVillagerStatistics() {
        return nameManager != null
                ? nameManager.getStatistics()
                : new VillagerNameManager.VillagerNameStats(0, new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    public UpgradeManager getUpgradeManager() { return upgradeManager; }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    public void cleanup(VillageManager manager) {
        // Despawning golems first unregisters them from the manager before the local sets are
        // cleared.
        despawnGolems(manager);
        members.clear();
        reputation.clear();
        if (economy != null) economy.setEnabled(false);
        activeQuests.clear();
        if (nameManager != null) nameManager.clearAllNames();
        nearbyPlayerIds.clear();
        cachedDoorLocations.clear();
    }

    public VillageId getId() { return id; }
    public Location getCenter() { return center; }
    public Set<UUID> getMembers() { return members; }
    public Set<UUID> getGolems() { return golems; }
    public Map<UUID, Integer> getReputation() { return reputation; }
    public VillageState getState() { return state; }
}
