/*
 * Tracks at most one raid per village, keyed by the village id string, plus a second map from each
 * spawned mob's UUID to its session so death events can be routed with getSessionByMob. A session
 * advances waves on its own: each spawn schedules a repeating check that moves on once the wave's
 * mobs are gone, and onMobDeath can move on early. Going past the last wave calls back into
 * onRaidComplete, which removes the entry and pays nearby players. stopRaid, onRaidFailed and
 * stopAll remove entries and cancel sessions, which despawns their mobs.
 */
package vn.synozo.villageai.raid;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

import vn.synozo.villageai.Village;
import vn.synozo.villageai.VillageAIPlugin;
import vn.synozo.villageai.economy.QuestGenerator;

/**
 * Manages simulated village raids using Bukkit entities.
 * Spawns custom waves instead of using vanilla raid mechanics.
 *
 * Raid flow:
 * 1. Player (or event) calls startRaid(village)
 * 2. RaidManager spawns mob waves around the village center
 * 3. Each wave's composition comes from RaidWave
 * 4. If all mobs die before the wave check, the next wave starts early
 * 5. If the final wave is survived, the raid completes → rewards distributed
 */
public class RaidManager {

    private final VillageAIPlugin plugin;
    private final Map<String, RaidSession> activeRaids   = new ConcurrentHashMap<>();
    private final Map<UUID, RaidSession>   mobToSession  = new ConcurrentHashMap<>();

    public RaidManager(VillageAIPlugin plugin) {
        this.plugin = plugin;
    }

    // ─── Raid Lifecycle ───────────────────────────────────────────────────

    public boolean startRaid(Village village) {
        String key = village.getId().getId();
        // A second start for a village that is already raiding is refused and returns false.
        if (activeRaids.containsKey(key)) return false;

        RaidSession session = new RaidSession(village,
                plugin.getConfig().getInt("raid.max_waves", 5));
        // The session is registered before start because start can end the raid at once: a
        // max_waves of 0 completes immediately and an unloaded world stops it, and both paths
        // remove this key.
        activeRaids.put(key, session);
        session.start();
        // Emergency quests are generated fresh for the village each time a raid starts.
        new QuestGenerator().generateEmergencyQuests(village).forEach(village::addQuest);
        announceRaid(village, "§c§l⚔ RAID STARTED! Defend the village! ⚔");
        return true;
    }

    public boolean stopRaid(Village village) {
        String key = village.getId().getId();
        RaidSession session = activeRaids.remove(key);
        if (session == null) return false;
        session.cancel();
        return true;
    }

    public boolean isRaiding(Village village) {
        return activeRaids.containsKey(village.getId().getId());
    }

    public RaidSession getSession(Village village) {
        return activeRaids.get(village.getId().getId());
    }

    public RaidSession getSessionByMob(UUID mobId) {
        return mobToSession.get(mobId);
    }

    /**
     * Cancels every session, which also despawns its live mobs, then empties both maps.
     */
    public void stopAll() {
        activeRaids.values().forEach(RaidSession::cancel);
        activeRaids.clear();
        mobToSession.clear();
    }

    // ─── Announcements ────────────────────────────────────────────────────

    private void announceRaid(Village village, String msg) {
        if (!plugin.getConfig().getBoolean("raid.announce_raid", true)) return;
        World w = village.getCenter().getWorld();
        if (w == null) return;
        // Messages reach players inside a box of twice the village check radius each way, 128
        // blocks with the default 64; the config toggle silences every announcement.
        int radius = plugin.getConfig().getInt("village.check_radius", 64) * 2;
        w.getNearbyEntities(village.getCenter(), radius, radius, radius).forEach(e -> {
            if (e instanceof Player p) p.sendMessage(msg);
        });
    }

    // ─── Internal Completion ──────────────────────────────────────────────

    void onRaidComplete(RaidSession session) {
        activeRaids.remove(session.getVillage().getId().getId());
        Village village = session.getVillage();

        // Reward: give emeralds to nearby players
        int rewardPerWave = plugin.getConfig().getInt("raid.reward_per_wave", 64);
        // Each nearby player gets the full total, not a share: 64 per wave over 5 waves pays every
        // player 320 emeralds, handed out as five stacks of 64, with overflow dropped at their
        // feet.
        int totalEmeralds = rewardPerWave * session.getMaxWaves();
        World w = village.getCenter().getWorld();
        if (w != null) {
            int radius = plugin.getConfig().getInt("village.check_radius", 64) * 2;
            w.getNearbyEntities(village.getCenter(), radius, radius, radius).forEach(e -> {
                if (e instanceof Player p) {
                    // Hand out in stacks of 64
                    int remaining = totalEmeralds;
                    while (remaining > 0) {
                        int stack = Math.min(remaining, 64);
                        HashMap<Integer, ItemStack> leftover = p.getInventory()
                                .addItem(new ItemStack(Material.EMERALD, stack));
                        leftover.values().forEach(item -> w.dropItemNaturally(p.getLocation(), item));
                        remaining -= stack;
                    }
                    village.addReputation(p.getUniqueId(), 20);
                    p.sendMessage("§a§l✔ Raid defeated! Reward: " + totalEmeralds
                            + " emeralds + 20 reputation!");
                }
            });
        }

        announceRaid(village, "§a§l✔ The village has been defended!");
    }

    /**
     * Removes and cancels the session if one exists, but announces the loss either way.
     */
    public void onRaidFailed(Village village) {
        RaidSession session = activeRaids.remove(village.getId().getId());
        if (session != null) session.cancel();
        announceRaid(village, "§4§l✘ The village has fallen!");
    }

    // ─── Inner: RaidSession ───────────────────────────────────────────────

    public class RaidSession {

        private final Village village;
        private final int     maxWaves;
        /**
         * Starts at 0 and is incremented before spawning, so the first wave is 1 and a value past
         * maxWaves means the raid is over.
         */
        private int           currentWave = 0;
        /**
         * UUIDs of this wave's mobs still believed alive; emptied by deaths, by the periodic check
         * and by cancel.
         */
        private final Set<UUID> spawnedMobs = ConcurrentHashMap.newKeySet();
        /**
         * The pending wave check, replaced each time a check is scheduled so that cancel stops the
         * latest one.
         */
        private BukkitTask    waveTask;
        /**
         * Set false by cancel; scheduled tasks test it so nothing spawns after a raid is stopped.
         */
        private boolean       active = false;

        RaidSession(Village village, int maxWaves) {
            this.village  = village;
            this.maxWaves = maxWaves;
        }

        void start() {
            active = true;
            spawnNextWave();
        }

        private void spawnNextWave() {
            currentWave++;
            if (currentWave > maxWaves) {
                RaidManager.this.onRaidComplete(this);
                return;
            }

            RaidWave wave = RaidWave.forWave(currentWave);
            Location center = village.getCenter();
            World w = center.getWorld();
            // A village whose world is unloaded ends the raid without a win, as a stop does.
            if (w == null) { RaidManager.this.stopRaid(village); return; }

            announceRaid(village, String.format(
                    "§e§lWave %d/%d — %d attackers incoming!",
                    currentWave, maxWaves, wave.getCount()));

            // Spawn evenly spaced around the center, 40–59 blocks out
            List<EntityType> mobs = wave.getMobs();
            Random rng = new Random();
            for (int i = 0; i < wave.getCount(); i++) {
                // Mob types repeat in list order: wave 3 lists pillager, vindicator and evoker
                // with a count of 5, giving pillager, vindicator, evoker, pillager, vindicator.
                EntityType type = mobs.get(i % mobs.size());
                // Angles are spaced evenly by count, e.g. 4 mobs sit at 0, 90, 180 and 270
                // degrees.
                double angle  = (2 * Math.PI / wave.getCount()) * i;
                double spawnRadius = 40 + rng.nextInt(20); // 40–59 blocks, varying per mob
                Location spawnLoc  = center.clone().add(
                        Math.cos(angle) * spawnRadius, 0,
                        Math.sin(angle) * spawnRadius);
                // Place the spawn just above the highest block
                spawnLoc.setY(w.getHighestBlockYAt(spawnLoc) + 1);

                // A failed spawn is skipped and never tracked; if none succeed the set stays empty
                // and the first check starts the next wave.
                try {
                    Entity mob = w.spawnEntity(spawnLoc, type);
                    spawnedMobs.add(mob.getUniqueId());
                    mobToSession.put(mob.getUniqueId(), this);
                } catch (Exception ignored) {}
            }

            // Schedule wave completion check
            long intervalTicks = plugin.getConfig().getInt("raid.wave_interval_seconds", 60) * 20L;
            scheduleWaveCheck(intervalTicks);
        }

        private void scheduleWaveCheck(long delay) {
            waveTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!active) return;
                // Drop mobs that are gone or dead
                spawnedMobs.removeIf(uuid -> {
                    // An entity the server cannot find counts as dead, so despawned mobs do not
                    // hold the wave open.
                    Entity e = Bukkit.getEntity(uuid);
                    boolean dead = e == null || e.isDead();
                    if (dead) mobToSession.remove(uuid);
                    return dead;
                });

                if (spawnedMobs.isEmpty()) {
                    spawnNextWave();
                } else {
                    // Check again in 5 seconds
                    scheduleWaveCheck(100L);
                }
            }, delay);
        }

        /**
         * Called for each death of a tracked mob; when the last one dies it cancels the pending
         * check and starts the next wave after 100 ticks, but only if the raid is still active by
         * then.
         */
        public void onMobDeath(UUID mobId) {
            spawnedMobs.remove(mobId);
            mobToSession.remove(mobId);
            if (active && spawnedMobs.isEmpty()) {
                // Early wave completion
                if (waveTask != null) waveTask.cancel();
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (active) spawnNextWave();
                }, 100L);
            }
        }

        /**
         * Only living mobs are removed from the world; every tracked UUID is dropped from both
         * this set and the manager's map.
         */
        void cancel() {
            active = false;
            if (waveTask != null) waveTask.cancel();
            spawnedMobs.forEach(uuid -> {
                mobToSession.remove(uuid);
                Entity e = Bukkit.getEntity(uuid);
                if (e != null && !e.isDead()) e.remove();
            });
            spawnedMobs.clear();
        }

        public boolean isActive()        { return active; }
        public int  getCurrentWave()     { return currentWave; }
        public int  getMaxWaves()        { return maxWaves; }
        public Village getVillage()      { return village; }
        /**
         * A read-only view that still reflects later changes to the set.
         */
        public Set<UUID> getSpawnedMobs(){ return Collections.unmodifiableSet(spawnedMobs); }
    }
}
