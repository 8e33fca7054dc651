/*
 * Drives raids and village saving through a running example server, the way a player would. Each
 * test boots a fresh plug-in through ServerTest.start and summons a villager so a village exists.
 * It then runs console lines and checks what Steve is told, which mobs exist and what the server
 * logged. Raid tests advance the tick clock by hand to pin the timing of waves.
 */
package vn.synozo.villageai;

import static org.bukkit.Material.EMERALD;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

/** Raid waves, refusals and defeat, and what villages.yml keeps or refuses. */
class RaidAndStorageTest extends ServerTest {

    @Test
    void killedWaveBringsTheNextAfter100TicksAndTheLastPaysPerWave() throws Exception {
        // Two waves at 10 per wave is why the finished raid pays 20 emeralds and 20 reputation.
        start("raid: {max_waves: 2, reward_per_wave: 10}");
        ex.run("summon villager");
        ex.run("op");
        ex.run("/villageraid start");
        killAll("PILLAGER");
        // Nothing spawns in the 99 ticks after the kill and wave 2 arrives on the 100th, so the
        // wait is exactly 100 ticks.
        ticks(99);
        assertEquals(List.of(), all("PILLAGER"));
        ticks(1);
        // Wave 2 may mix pillagers and vindicators, so only their total is checked.
        assertEquals(4, all("PILLAGER").size() + all("VINDICATOR").size());
        assertEquals("Wave 2/2 — 4 attackers incoming!", last());
        killAll("PILLAGER");
        killAll("VINDICATOR");
        // Clearing the last wave ends the raid and pays out within 100 ticks.
        ticks(100);
        assertEquals(20, count(EMERALD));
        assertEquals(20, village().getReputation().get(steve.getUniqueId()));
        assertTrue(steve.messages.stream().map(ServerTest::plain)
                .anyMatch(m -> m.equals("✔ Raid defeated! Reward: 20 emeralds + 20 reputation!")));
        assertEquals(List.of("No raid in progress."), say("/villageraid status"));
    }

    void killAll(String type) {
        // all returns a new list, so killing mobs inside the loop does not disturb the iteration.
        for (Entity mob : all(type)) ex.run("hit " + mob.getEntityId() + " 200");
    }

    @Test
    void raidCommandRefusals() throws Exception {
        start();
        assertEquals(List.of("No permission."), say("/villageraid start"));
        ex.run("op");
        assertEquals(List.of("No village nearby."), say("/villageraid start"));
        ex.run("summon villager");
        List<String> console = new ArrayList<>();
        // A sender that is not a player but holds every permission reaches the player-only refusal
        // rather than the permission one.
        ex.server.dispatchCommand(new CommandSender() {
            @Override public String getName() { return "CONSOLE"; }
            @Override public void sendMessage(String message) { console.add(message); }
            @Override public boolean hasPermission(String permission) { return true; }
        }, "/villageraid start");
        assertEquals(List.of("Player only."), console);
        assertEquals(List.of("No raid in progress."), say("/villageraid stop"));
        ex.run("/villageraid start");
        assertEquals("Raid started!", last());
        assertEquals(List.of("Village is already being raided."), say("/villageraid start"));
    }

    @Test
    void raidedVillageThatLosesItsLastMemberHasFallen() throws Exception {
        start();
        ex.run("summon villager");
        ex.run("op");
        ex.run("/villageraid start");
        // Entity 2 is the first summoned villager. Killing the only member during a raid ends the
        // raid and removes its pillagers.
        assertEquals("✘ The village has fallen!", say("hit 2 100").get(0));
        assertFalse(VillageAIPlugin.getInstance().getRaidManager().isRaiding(village()));
        assertEquals(List.of(), all("PILLAGER"));
    }

    @Test
    void aNullEntryFailsValidation() throws Exception {
        // A key whose value is null fails validation, and with no valid entry left the plug-in
        // starts with no villages.
        write("villages.yml", "village-0: null\n");
        start();
        assertTrue(logged("Null entry for key: village-0"));
        assertTrue(logged("No valid village data — starting fresh."));
    }

    @Test
    void anEntryForAMissingWorldCountsAsFailed() throws Exception {
        start();
        ex.run("summon villager");
        ex.stop();
        String saved = read("villages.yml");
        // The saved entry is copied as village-1 with its world set to one the server lacks, so
        // one of the two entries fails to load.
        write("villages.yml", saved + saved.replace("village-0:", "village-1:").replace("world: world", "world: nether"));
        // Cleared so that, if the restart throws, the after-each stop does not stop the already
        // stopped server again.
        ex = null;
        start();
        assertTrue(logged("Loaded 1 villages (1 failed)."));
        assertEquals(1, manager().getVillageCount());
    }
}
