/*
 * Exercises village rules through commands and direct calls on a running plug-in: upgrades paid
 * for with contributed materials, quest generation and acceptance, reputation loss and decay, the
 * village's states, and how damage is handled. Several tests set tick_interval to 1 and use
 * tickUntil to wait for a state or reputation to change. They rely on summons taking entity ids in
 * order, starting at 2 for the first villager.
 */
package vn.synozo.villageai;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInLiving;
import standin.StandInPlayer;
import vn.synozo.villageai.economy.DeliveryQuest;
import vn.synozo.villageai.economy.Quest;
import vn.synozo.villageai.economy.QuestGenerator;
import vn.synozo.villageai.upgrade.UpgradeManager;
import vn.synozo.villageai.upgrade.VillageUpgrade;

/** Upgrades, quests, reputation, the village's states and what the listener does. */
class VillageRulesTest extends ServerTest {

    @Test
    void upgradesSumContributionsTakeOnlyWhatIsMissingAndUnlockOnce() throws Exception {
        start();
        ex.run("summon villager");
        StandInPlayer alex = ex.world.join("Alex", new Location(ex.world, 0.5, 64, 0.5));
        alex.getInventory().addItem(new ItemStack(STONE, 100));
        ex.server.dispatchCommand(alex, "/vtrade upgrade wall");
        assertEquals("Contributed 100x STONE toward Wall", plain(alex.messages.get(0)));
        assertTrue(say("/vtrade upgrade").containsAll(List.of("  STONE: 100/128", "  IRON_INGOT: 0/16")));
        // The wall still lacks 28 stone and 16 iron, so only those are taken from Steve's 64 stone
        // and 20 iron, leaving 36 and 4.
        ex.run("give stone 64");
        ex.run("give iron_ingot 20");
        List<String> out = say("/vtrade upgrade wall");
        // There is one line per material. Only the contribution that completes the wall carries
        // the unlock note.
        assertEquals(2, out.size());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Contributed 28x STONE toward Wall")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Contributed 16x IRON_INGOT toward Wall")));
        assertEquals(1, out.stream().filter(l -> l.endsWith(" — UNLOCKED!")).count(), out.toString());
        assertEquals(36, count(STONE));
        assertEquals(4, count(IRON_INGOT));
        // An unlocked upgrade takes nothing more, as the unchanged stone count shows.
        assertEquals(List.of("Wall already unlocked!"), say("/vtrade upgrade wall"));
        assertEquals(36, count(STONE));
        UpgradeManager upgrades = village().getUpgradeManager();
        // A direct contribute call is refused as well, and the total stays at exactly 128.
        assertFalse(upgrades.contribute(steve, VillageUpgrade.WALL, STONE, 5));
        assertEquals(128, upgrades.getTotalContributions(VillageUpgrade.WALL).get(STONE));
        assertEquals(List.of("Unknown upgrade. Options: WALL, WATCHTOWER, GRANARY, FORGE"),
                say("/vtrade upgrade castle"));
        // Steve still holds stone and iron, so the granary needs neither of them.
        assertEquals(List.of("You have none of the required materials."), say("/vtrade upgrade granary"));
    }

    @Test
    void granaryAddsExtraQuests() throws Exception {
        start("upgrades: {granary: {extra_quests: 4}}");
        ex.run("summon villager");
        Village v = village();
        // Without the granary a batch holds at most one special request. Twenty runs cover the
        // random spread.
        for (int i = 0; i < 20; i++) assertTrue(specialRequests(v) <= 1);
        v.getUpgradeManager().unlockUpgrade(VillageUpgrade.GRANARY);
        for (int i = 0; i < 20; i++) {
            long n = specialRequests(v);
            // Once the granary is unlocked, its 4 extra quests are added to the 0 or 1 from
            // before, giving 4 or 5.
            assertTrue(n >= 4 && n <= 5, n + " special requests");
        }
    }

    static long specialRequests(Village v) {
        // Each call builds a new generator and counts the quests titled Special request in one
        // freshly generated batch.
        return new QuestGenerator().generateQuestsForVillage(v).stream()
                .filter(q -> q.getTitle().equals("Special request")).count();
    }

    @Test
    void acceptRefusesBadIdsTakenAndExpiredQuestsAndTakesTheTabId() throws Exception {
        start("village: {tick_interval: 1}");
        ex.run("summon villager");
        // Waits for the first generated quests, so a "Feed our villagers" quest exists to accept.
        tickUntil(() -> !village().getActiveQuests().isEmpty());
        // This quest is added by hand with a deadline a minute in the past, to reach the expiry
        // refusal.
        DeliveryQuest old = new DeliveryQuest(UUID.randomUUID(), COAL, 1, "Old", "Too late", 1);
        old.setDeadline(LocalDateTime.now().minusMinutes(1));
        village().addQuest(old);
        assertEquals(List.of("Usage: /vtrade accept <quest_id>"), say("/vtrade accept"));
        assertEquals(List.of("Invalid quest ID."), say("/vtrade accept not-an-id"));
        // A well-formed UUID that matches no quest.
        assertEquals(List.of("Quest not found. Use /vtrade quests."), say("/vtrade accept " + UUID.randomUUID()));
        assertEquals(List.of("Quest expired."), say("/vtrade accept " + old.getQuestId()));
        List<String> offered = ex.server.tabComplete(steve, "/vtrade accept ");
        // Tab completion leaves out the expired quest.
        assertTrue(offered.stream().noneMatch(s -> s.endsWith(" - Old")));
        String feed = offered.stream().filter(s -> s.endsWith(" - Feed our villagers")).findFirst().orElseThrow();
        // An offer is an eight-character id, a space, then " - " and the title. Passing the whole
        // offer, title included, still accepts the quest.
        assertEquals(8, feed.indexOf(' '));
        assertEquals("Quest accepted: Feed our villagers", say("/vtrade accept " + feed).get(0));
        Quest q = village().getActiveQuests().stream().filter(x -> x.getTitle().equals("Feed our villagers"))
                .findFirst().orElseThrow();
        assertEquals(Quest.QuestStatus.IN_PROGRESS, q.getStatus());
        // An accepted quest is IN_PROGRESS and is refused if accepted again.
        assertEquals(List.of("Quest not available."), say("/vtrade accept " + q.getQuestId()));
    }

    @Test
    void decayThresholdAndStates() throws Exception {
        // With a penalty of 31, one hit lands just past the hostile line. One decay step keeps the
        // player hostile, and a single trade moves him out. The 60 s delay keeps the alert from
        // turning into golem defence.
        start("village: {tick_interval: 1}", "defense: {alert_to_defense_delay: 60000}",
                "reputation: {hit_penalty: 31}");
        ex.run("summon villager");
        ex.run("hit 2"); // -31
        tickUntil(() -> village().getState() == VillageState.ALERT);
        assertEquals(-30, village().getReputation().get(steve.getUniqueId())); // decayed once, still hostile
        // In Minecraft time, 13000 is night.
        ex.run("time 13000");
        ticks(3);
        assertEquals(VillageState.ALERT, village().getState()); // night does not override an alert
        assertEquals(List.of(), all("IRON_GOLEM")); // the alert has not lasted long enough
        ex.run("give wheat 1");
        ex.run("/vtrade trade wheat 1"); // -29: not hostile
        // Once the player is no longer hostile, the alert ends and night takes over.
        tickUntil(() -> village().getState() == VillageState.NIGHT);
    }

    @Test
    void watchtowerWidensDetection() throws Exception {
        start("village: {tick_interval: 1}", "reputation: {hit_penalty: 31}");
        // The two villages sit at equal distance on either side of the player. Only the
        // watchtower's wider range reaches him.
        ex.run("summon villager -80 0");
        ex.run("summon villager 80 0");
        Village plain = manager().getVillageOf(entity(2).getUniqueId());
        Village tower = manager().getVillageOf(entity(3).getUniqueId());
        tower.getUpgradeManager().unlockUpgrade(VillageUpgrade.WATCHTOWER);
        ex.run("hit 2");
        ex.run("hit 3");
        // Waiting for the plain village's reputation to decay from -31 to -30 shows that it has
        // been updated. Even so, it stayed SAFE.
        tickUntil(() -> tower.getState() != VillageState.SAFE && plain.getReputation().get(steve.getUniqueId()) == -30);
        assertEquals(VillageState.SAFE, plain.getState());
    }

    @Test
    void wallCutsMobDamageToTheVillageGolemsOnly() throws Exception {
        // A delay of 0 and a limit of one golem let the hit raise a single village golem at once.
        start("village: {tick_interval: 1}", "defense: {alert_to_defense_delay: 0, max_golems: 1}",
                "reputation: {hit_penalty: 31}");
        ex.run("summon villager");
        ex.run("summon zombie 0 3"); // #3
        ex.run("summon iron_golem 0 -3"); // #4, no village's
        ex.run("hit 2");
        tickUntil(() -> all("IRON_GOLEM").size() == 2);
        StandInLiving golem = (StandInLiving) all("IRON_GOLEM").get(1); // #5, after the stray #4
        village().getUpgradeManager().unlockUpgrade(VillageUpgrade.WALL);
        // The hit takes 10 damage from zombie #3 as attacker. Health falls from 100 to 92, so the
        // wall cut the 10 to 8.
        ex.run("hit " + golem.getEntityId() + " 10 3");
        assertEquals(92, golem.getHealth(), 1e-9);
        ex.run("hit 4 10 3");
        // The stray golem belongs to no village, so it takes the full 10.
        assertEquals(90, ((StandInLiving) entity(4)).getHealth(), 1e-9);
        ex.run("hit " + golem.getEntityId() + " 10");
        // A hit with no attacker is not cut by the wall: 92 falls to 82.
        assertEquals(82, golem.getHealth(), 1e-9);
        assertEquals(-61, village().getReputation().get(steve.getUniqueId()));
    }

    @Test
    void killingAMemberCostsTheKillPenalty() throws Exception {
        start();
        ex.run("summon villager");
        ex.run("summon villager 0 3");
        ex.run("summon zombie 0 -3");
        Village v = village();
        UUID first = entity(2).getUniqueId();
        ex.run("hit 2 100");
        // The killing hit costs both the hit penalty of 15 and the kill penalty of 50.
        assertEquals(-15 - 50, v.getReputation().get(steve.getUniqueId()));
        assertFalse(v.hasMember(first));
        // A villager killed by the zombie leaves the village but costs the player nothing.
        ex.run("hit 3 100 4"); // killed by the zombie
        assertEquals(-65, v.getReputation().get(steve.getUniqueId()));
        assertEquals(0, v.getMembers().size());
        // With both members gone, no villager names remain either.
        assertEquals(0, v.getAllVillagerNames().size());
    }

}
