/*
 * Routes entity events to VillageManager and RaidManager. Villagers that spawn, or are
 * right-clicked while in no village, go to handleVillager; other right-clicks advance or reward
 * the clicker's in-progress quests. Player hits on members or registered golems cost reputation,
 * while mob hits on the golems of a WALL village are cut. Deaths update the raid session, the
 * golem index, the killer's reputation and the membership, and fail a raid when the last member
 * dies.
 */
package vn.synozo.villageai;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

import vn.synozo.villageai.economy.Quest;
import vn.synozo.villageai.raid.RaidManager;
import vn.synozo.villageai.upgrade.VillageUpgrade;

/**
 * Joins villagers to villages, hands in quests on right-click, lowers the reputation of players who
 * hurt a village's villagers or golems, applies WALL to golems and follows deaths.
 */
public class VillageListener implements Listener {

    private final VillageManager manager;
    private final RaidManager raidManager;

    public VillageListener(VillageManager manager, RaidManager raidManager) {
        this.manager = manager;
        this.raidManager = raidManager;
    }

    @EventHandler
    public void onSpawn(CreatureSpawnEvent e) {
        if (e.getEntity() instanceof Villager v) manager.handleVillager(v);
    }

    @EventHandler
    public void onInteract(PlayerInteractEntityEvent e) {
        if (!(e.getRightClicked() instanceof Villager v)) return;
        Village village = manager.getVillageOf(v.getUniqueId());
        // A villager not yet in a village is joined rather than checked for quests, so that click
        // advances no quest.
        if (village == null) { manager.handleVillager(v); return; }
        Player p = e.getPlayer();
        for (Quest q : village.getActiveQuests()) {
            // Only quests still in progress and taken by this player are touched.
            if (q.getStatus() != Quest.QuestStatus.IN_PROGRESS || !p.getUniqueId().equals(q.getPlayerUUID())) continue;
            if (q.isCompleted(p)) q.onReward(p);
            else q.onProgress(p);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent e) {
        Entity target = e.getEntity();
        // Golems are looked up in the golem index and everything else in the villager index; an
        // entity in neither is ignored.
        Village village = target instanceof IronGolem
                ? manager.getGolemVillage(target.getUniqueId()) : manager.getVillageOf(target.getUniqueId());
        if (village == null) return;
        if (e.getDamager() instanceof Player p) {
            // With the default of 15, one hit by a player takes reputation from 0 to -15.
            village.addReputation(p.getUniqueId(), -VillageAIPlugin.getInstance().getConfig()
                    .getInt("reputation.hit_penalty", 15));
        } else if (target instanceof IronGolem
                && village.getUpgradeManager().hasUpgrade(VillageUpgrade.WALL)) {
            // WALL: mob damage to the village's golems is cut by 20%.
            e.setDamage(e.getDamage() * 0.8);
        }
    }

    @EventHandler
    public void onDeath(EntityDeathEvent e) {
        UUID id = e.getEntity().getUniqueId();
        // The raid session is updated before the village lookup, which returns early for any
        // entity that is no member, such as a raid mob.
        RaidManager.RaidSession session = raidManager.getSessionByMob(id);
        if (session != null) session.onMobDeath(id);
        if (e.getEntity() instanceof IronGolem) manager.removeGolem(id);

        Village village = manager.getVillageOf(id);
        if (village == null) return;
        Player killer = e.getEntity().getKiller();
        if (killer != null) village.addReputation(killer.getUniqueId(), -VillageAIPlugin.getInstance()
                .getConfig().getInt("reputation.kill_penalty", 50));
        // The member is removed before the emptiness check, so the death of the last villager
        // counts as an empty village.
        village.removeMember(id);
        if (raidManager.isRaiding(village) && village.getMembers().isEmpty()) raidManager.onRaidFailed(village);
    }
}
