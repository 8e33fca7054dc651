/*
 * Runs each plugin job end to end on the test server from ServerTest. ex runs console-style lines
 * such as "summon villager" or "hit 2" for the player steve, say returns the messages a line
 * produced, and ticks or tickUntil advance the server. Each test starts a server, optionally with
 * config overrides, and checks chat, inventories, world blocks, logs and data files. The first
 * summoned villager is entity 2, and a plain "summon villager" founds village-1 on its block.
 */
package vn.synozo.villageai;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInLiving;
import vn.synozo.villageai.economy.Quest;
import vn.synozo.villageai.economy.TradeService;
import vn.synozo.villageai.upgrade.VillageUpgrade;
import vn.synozo.villageai.util.AsyncVillageStorage;
import vn.synozo.villageai.util.VillageValidator;

/** One test per job of shared/JOBS.md, through the plug-in as the example server loads it. */
class JobsTest extends ServerTest {

    @Test
    void enableAndDisable() throws Exception {
        start();
        // Starting the plugin writes both default config files into the data folder.
        assertTrue(data("config.yml").isFile() && data("economy_config.yml").isFile());
        assertTrue(logged("VillageAI v1.0.0 enabled — 0 villages loaded."));
        assertEquals("=== Village Trade ===", say("/vtrade").get(0));
        // /vtrade answers before op; the admin commands are run only after it.
        ex.run("op");
        assertEquals("--- Raid Commands ---", say("/villageraid").get(0));
        assertEquals("--- VillageAI Commands ---", say("/villageai").get(0));
        ex.run("summon villager");
        ex.stop();
        // Stopping the server saves the one village.
        assertTrue(logged("Saved 1 villages."));
        assertTrue(read("villages.yml").contains("id: village-1"));
    }

    @Test
    void persistence() throws Exception {
        start("autosave: {interval_minutes: 1}");
        ex.run("summon villager farmer");
        ex.run("hit 2");
        ex.run("give stone 128");
        ex.run("give iron_ingot 16");
        ex.run("/vtrade upgrade wall");
        Entity villager = entity(2);
        // 1200 ticks are one minute at 20 ticks a second, the autosave interval set above; the
        // save is then awaited through its log line.
        ticks(1200); // one autosave minute
        tickUntil(() -> logged("Villages saved successfully"));
        assertTrue(data("villages.yml").isFile());
        int rep = village().getReputation().get(steve.getUniqueId());
        ex.stop();
        String saved = read("villages.yml");

        // Dropping ex lets start() build a new server over the same data folder, which the load
        // and backup checks below rely on.
        ex = null;
        start();
        assertTrue(logged("Loaded 1 villages (0 failed)."));
        Village v = village();
        assertEquals("village-1", v.getId().getId());
        // The village is centred on the first villager's block, at x 2.
        assertEquals(2.0, v.getCenter().getX());
        assertTrue(v.hasMember(villager.getUniqueId()));
        assertEquals(rep, v.getReputation().get(steve.getUniqueId()));
        assertTrue(v.getUpgradeManager().hasUpgrade(VillageUpgrade.WALL));
        assertEquals(villager.getCustomName(), v.getVillagerName(villager.getUniqueId()).getDisplayName());
        assertEquals("Farmer", v.getVillagerName(villager.getUniqueId()).getProfession());
        ex.stop();
        // After the second stop, villages-backup.yml holds the file as the first run saved it.
        assertEquals(saved, read("villages-backup.yml"));
    }

    @Test
    void villagesForm() throws Exception {
        boot();
        ex.run("summon villager"); // #2 spawns while villages.yml loads: joins nothing
        // awaitLoaded waits for villages.yml to finish loading; the villager spawned meanwhile
        // stays outside any village.
        awaitLoaded();
        assertEquals(0, manager().getVillageCount());
        // Right-clicking it now founds village-1 through the listener.
        ex.run("rightclick 2");
        // At x 30 it is 28 blocks from the centre at x 2 and joins village-1; at x 100 it is 98
        // blocks out, past the default radius of 64, and founds village-2.
        ex.run("summon villager 30 0");
        ex.run("summon villager 100 0");
        Village first = manager().getVillageOf(entity(2).getUniqueId());
        assertEquals("village-1", first.getId().getId());
        assertTrue(first.hasMember(entity(3).getUniqueId()));
        assertEquals("village-2", manager().getVillageOf(entity(4).getUniqueId()).getId().getId());
        assertTrue(entity(2).getCustomName().matches("[A-Z][a-z]+ [A-Z][a-z]+"));
        // The random name is set on the entity but kept hidden.
        assertFalse(entity(2).isCustomNameVisible());
    }

    @Test
    void reputation() throws Exception {
        start("village: {tick_interval: 1}");
        ex.run("summon villager");
        ex.run("hit 2");
        ex.run("hit 2");
        ex.run("give wheat 1");
        ex.run("/vtrade trade wheat 1");
        // Waited for over ticks, since the decay comes from the village tick.
        tickUntil(() -> village().getReputation().get(steve.getUniqueId()) == -28); // -30 +1 trade +1 decay
        int before = steve.messages.size();
        // Defense is the village's reputation and Economy the economy's own, which the trade
        // raised to 1.
        assertEquals(List.of("=== Your Reputation ===", "Defense:  -28", "Economy:  1", "Disliked — 30% markup"),
                say("/vtrade reputation"));
        // The raw message keeps its colour codes.
        assertEquals("§fDefense:  §e-28", steve.messages.get(before + 1));
    }

    @Test
    void defense() throws Exception {
        start("village: {tick_interval: 1}", "defense: {alert_to_defense_delay: 0}",
                "reputation: {hit_penalty: 31}");
        ex.run("summon villager");
        ex.run("door");
        ex.run("hit 2"); // -31, -30 after the first decay: hostile
        // With the delay at 0 the alert turns into defence at once: two golems spawn, the door
        // closes and the bell sounds.
        tickUntil(() -> all("IRON_GOLEM").size() == 2);
        assertEquals(VillageState.DEFENDING, village().getState());
        assertTrue(ex.world.describeBlocks().contains("OAK_DOOR (closed) at 1 64 0"));
        assertTrue(logged("sound BLOCK_BELL_USE"));
        ex.run("give wheat 1");
        ex.run("/vtrade trade wheat 1"); // -29: no longer hostile
        tickUntil(() -> village().getState() == VillageState.SAFE);
        // Back at SAFE, the spawned golems are gone.
        assertEquals(List.of(), all("IRON_GOLEM"));
    }

    @Test
    void night() throws Exception {
        start("village: {tick_interval: 1}");
        ex.run("summon villager");
        ex.run("door");
        // World time 13000 puts the village into NIGHT with its door shut, and 23851 brings it
        // back to SAFE.
        ex.run("time 13000");
        tickUntil(() -> village().getState() == VillageState.NIGHT);
        assertTrue(ex.world.describeBlocks().contains("OAK_DOOR (closed) at 1 64 0"));
        ex.run("time 23851");
        tickUntil(() -> village().getState() == VillageState.SAFE);
    }

    @Test
    void morale() throws Exception {
        // A min_reputation of 1 lets a single trade earn the buffs.
        start("village: {tick_interval: 1}", "features: {morale_buffs: {min_reputation: 1}}");
        ex.run("summon villager");
        ex.run("give wheat 1");
        ex.run("/vtrade trade wheat 1");
        StandInLiving villager = (StandInLiving) entity(2);
        tickUntil(() -> villager.getEffects().size() == 2);
        // Amplifier 0 is the first level of Speed.
        assertEquals(0, villager.getEffects().get(PotionEffectType.SPEED).getAmplifier());
        assertTrue(villager.hasPotionEffect(PotionEffectType.REGENERATION));
    }

    @Test
    void tradeByCommand() throws Exception {
        start();
        ex.run("summon villager");
        // The default offers: the village buys wheat and iron and sells bread.
        assertTrue(say("/vtrade trade").containsAll(List.of("Buying 32x WHEAT @ 4 emeralds",
                "Buying 16x IRON_INGOT @ 12 emeralds", "Selling 24x BREAD @ 5 emeralds")));
        ex.run("give wheat 10");
        assertEquals("Trade completed!", last(say("/vtrade trade wheat 10")));
        assertEquals(0, count(WHEAT));
        // 10 wheat at 4 emeralds each pay 40; the two loaves at 5 then cost 10, leaving 30.
        assertEquals(40, count(EMERALD));
        assertEquals("Trade completed!", last(say("/vtrade trade bread 2")));
        assertEquals(2, count(BREAD));
        assertEquals(30, count(EMERALD));
        assertTrue(say("/vtrade trade").containsAll(List.of("Buying 22x WHEAT @ 4 emeralds",
                "Selling 22x BREAD @ 5 emeralds")));
        assertEquals(List.of("=== Prices (supply/demand based) ===", "WHEAT: Buy 1 / Sell 2 emeralds",
                "IRON_INGOT: Buy 15 / Sell 22 emeralds", "OAK_PLANKS: Buy 1 / Sell 1 emeralds",
                "STONE: Buy 1 / Sell 1 emeralds", "DIAMOND: Buy 51 / Sell 76 emeralds"), say("/vtrade prices"));
        village().getUpgradeManager().unlockUpgrade(VillageUpgrade.FORGE);
        ex.run("give iron_ingot 1");
        ex.run("/vtrade trade iron_ingot 1"); // the forge raises what the village pays: 12 x 1.1
        // 12 x 1.1 is 13.2, paid as 13 emeralds.
        assertEquals(30 + 13, count(EMERALD));
    }

    @Test
    void tradeGui() throws Exception {
        start();
        ex.run("summon villager");
        ex.run("/vtrade gui");
        Inventory gui = steve.getOpenInventory().getTopInventory();
        // A six-row chest: slot 45 shows the player's reputation and slot 49 holds a crafting
        // table.
        assertEquals(54, gui.getSize());
        assertEquals(CRAFTING_TABLE, gui.getItem(49).getType());
        assertEquals("Your Reputation: 0", plain(gui.getItem(45).getItemMeta().getDisplayName()));
        int wheat = slotOf(gui, WHEAT);
        ex.run("give wheat 32");
        assertFalse(steve.click(wheat)); // the trade runs, the icon stays in the chest
        // 32 wheat at 4 emeralds each is 128.
        assertEquals("Sold 32x Wheat for 128 emeralds.", last());
        assertEquals(0, count(WHEAT));
        assertEquals(128, count(EMERALD));
        // The emptied offer's icon is gone, and the reputation line now shows 1.
        assertEquals(-1, slotOf(gui, WHEAT));
        assertEquals("Your Reputation: 1", plain(gui.getItem(45).getItemMeta().getDisplayName()));
        assertFalse(steve.click(0));
    }

    static int slotOf(Inventory inv, org.bukkit.Material m) {
        // Scans slots 10 to 43 for the first item of that material and returns -1 when none has
        // it; EconomyRulesTest uses it too.
        for (int s = 10; s < 44; s++) if (inv.getItem(s) != null && inv.getItem(s).getType() == m) return s;
        return -1;
    }

    @Test
    void quests() throws Exception {
        start("village: {tick_interval: 1}");
        ex.run("summon villager");
        // The village makes its first quests on a later tick.
        tickUntil(() -> !village().getActiveQuests().isEmpty());
        Quest wheat = village().getActiveQuests().stream()
                .filter(q -> q.getTitle().equals("Feed our villagers")).findFirst().orElseThrow();
        assertTrue(say("/vtrade quests").contains("ID: " + wheat.getQuestId()));
        assertEquals("Quest accepted: Feed our villagers", say("/vtrade accept " + wheat.getQuestId()).get(0));
        ex.run("give wheat 10");
        // With 10 of the 32 wheat, the right-click only reports progress.
        assertEquals(List.of("Progress: 10/32 Wheat"), say("rightclick 2"));
        ex.run("give wheat 22");
        // With all 32, the wheat is taken and 96 emeralds are paid, 3 per wheat.
        assertEquals(List.of("Quest completed! +96 emeralds!"), say("rightclick 2"));
        assertEquals(0, count(WHEAT));
        assertEquals(96, count(EMERALD));
    }

    @Test
    void upgrades() throws Exception {
        start();
        ex.run("summon villager");
        List<String> list = say("/vtrade upgrade");
        // Each upgrade lists its description, each required item with the amount given so far, and
        // how to contribute.
        assertTrue(list.containsAll(List.of("Wall — Reduces mob damage to golems by 20%", "  STONE: 0/128",
                "  IRON_INGOT: 0/16", "  /vtrade upgrade FORGE — contribute items")));
        ex.run("give stone 128");
        ex.run("give iron_ingot 16");
        // Exactly 128 stone and 16 iron unlock WALL and are all used up.
        assertTrue(String.join("\n", say("/vtrade upgrade wall")).contains("UNLOCKED!"));
        assertTrue(village().getUpgradeManager().hasUpgrade(VillageUpgrade.WALL));
        assertEquals(0, count(STONE) + count(IRON_INGOT));
        // An unlocked upgrade no longer offers a contribute line.
        assertFalse(say("/vtrade upgrade").contains("  /vtrade upgrade WALL — contribute items"));
    }

    @Test
    void villagers() throws Exception {
        start();
        ex.run("summon villager farmer");
        // Placed at x 0, z 3, near the first villager, the librarian joins the same village.
        ex.run("summon villager librarian 0 3");
        List<String> out = say("/vtrade villagers");
        assertTrue(out.containsAll(List.of("=== Villagers ===", "Total: 2", "  Farmer: 1", "  Librarian: 1")));
        assertTrue(out.contains("  " + entity(2).getCustomName() + " (Farmer)"));
        assertTrue(out.contains("  " + entity(3).getCustomName() + " (Librarian)"));
    }

    @Test
    void raids() throws Exception {
        start();
        ex.run("summon villager");
        ex.run("op");
        List<String> out = say("/villageraid start");
        // Wave 1 of 5 brings 3 pillagers, and the raid also posts an emergency quest.
        assertTrue(out.containsAll(List.of("Wave 1/5 — 3 attackers incoming!",
                "⚔ RAID STARTED! Defend the village! ⚔", "Raid started!")));
        assertEquals(3, all("PILLAGER").size());
        for (Entity mob : all("PILLAGER")) {
            // Horizontal distance from the centre at x 2, z 0; the lower bound of 39.99 allows for
            // rounding.
            double d = Math.hypot(mob.getLocation().getX() - 2, mob.getLocation().getZ());
            assertTrue(d >= 39.99 && d < 60, "spawned " + d + " blocks out");
        }
        assertTrue(village().getActiveQuests().stream().anyMatch(q -> q.getTitle().equals("Emergency supplies!")));
        assertEquals(List.of("Raid — Wave 1/5 — 3 mobs remaining"), say("/villageraid status"));
        assertEquals(List.of("Raid stopped."), say("/villageraid stop"));
        // Stopping the raid removes its mobs.
        assertEquals(List.of(), all("PILLAGER"));
    }

    @Test
    void admin() throws Exception {
        // A tick interval of 1000 keeps the village idle until the reload.
        start("village: {tick_interval: 1000}");
        ex.run("op");
        ex.run("summon villager");
        // Both files are rewritten on disk before the reload reads them.
        write("config.yml", "village: {tick_interval: 1, check_radius: 300}");
        write("economy_config.yml", "village_needs: {daily_needs: {coal: 100}}");
        assertEquals(List.of("VillageAI configuration reloaded."), say("/villageai reload"));
        // A check_radius of 300 is accepted but logged as unusual.
        assertTrue(logged("WARN: Unusual check_radius: 300"));
        ticks(2); // the village ticks again at once and runs its first economy update
        assertTrue(village().getEconomy().getCurrentOffers().containsKey(COAL));
        assertEquals(List.of("Villages saved."), say("/villageai save"));
        assertTrue(read("villages.yml").contains("id: village-1"));
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        ex.run("op");
        assertEquals(List.of("trade"), ex.server.tabComplete(steve, "/vtrade tr"));
        assertEquals(List.of("wheat"), ex.server.tabComplete(steve, "/vtrade trade whe"));
        // Quantity completion offers the offer's 32, which matches the typed 3.
        assertEquals(List.of("32"), ex.server.tabComplete(steve, "/vtrade trade wheat 3"));
        assertEquals(List.of("start", "stop", "status"), ex.server.tabComplete(steve, "/villageraid s"));
        assertEquals(List.of("reload"), ex.server.tabComplete(steve, "/villageai r"));
    }

    @Test
    void placeholders() throws Exception {
        start();
        String all = "%villageai_rep% %villageai_state% %villageai_nearest% %villageai_upgrades%";
        // With no village: reputation 0, state NONE, nearest none and no upgrades.
        assertEquals("0 NONE none 0", PlaceholderAPI.setPlaceholders(steve, all));
        ex.run("summon villager");
        ex.run("hit 2");
        village().getUpgradeManager().unlockUpgrade(VillageUpgrade.FORGE);
        // One hit at the default penalty gives -15, and FORGE counts as one upgrade.
        assertEquals("-15 SAFE village-1 1", PlaceholderAPI.setPlaceholders(steve, all));
    }

    @Test
    void callsForOtherCode() throws Exception {
        start();
        ex.run("summon villager");
        // TradeService is built straight on the village, outside the commands.
        TradeService trades = new TradeService(village());
        ex.run("give wheat 5");
        assertTrue(trades.executeTrade(steve, trades.getTradeOffer(WHEAT), 5));
        // 5 wheat at 4 emeralds each is 20.
        assertEquals("Sold 5x Wheat for 20 emeralds.", last());
        assertEquals(20, count(EMERALD));
        // The same trade again fails, since all 5 wheat are gone.
        assertFalse(trades.executeTrade(steve, trades.getTradeOffer(WHEAT), 5));
        assertEquals("You don't have enough Wheat.", last());
        VillageAIPlugin.getInstance().saveVillages();
        AsyncVillageStorage storage = new AsyncVillageStorage(ex.plugin);
        // The async checks return futures, read here with get().
        assertTrue(storage.checkDataFileAsync().get());
        assertEquals(data("villages.yml").length(), storage.getFileSizeAsync().get());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(data("villages.yml"));
        assertTrue(storage.validateVillageData(saved));
        VillageValidator.ValidationResult result = VillageValidator.validateVillageData(saved);
        assertTrue(result.isValid());
        // The one saved village passes validation.
        assertEquals(List.of("Validated: 1 valid, 0 invalid"), result.getInfo());
        assertEquals(List.of(), VillageValidator.validatePluginConfig().getWarnings());
    }

    static String last(List<String> lines) { return lines.get(lines.size() - 1); }
}
