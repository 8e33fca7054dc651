/*
 * Checks the economy's rules: PriceCalculator on its own, and a summoned village's VillageEconomy
 * on the test server. It covers prices from supply and demand with their clamps and buy and sell
 * margins, reputation bands and the FORGE discount, and the daily turn of needs and production
 * into offers. It also covers trades that fill offers in part, the refusals of /vtrade trade and a
 * GUI click on an offer that is already gone.
 */
package vn.synozo.villageai;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import vn.synozo.villageai.economy.PriceCalculator;
import vn.synozo.villageai.economy.TradeOffer;
import vn.synozo.villageai.economy.VillageEconomy;
import vn.synozo.villageai.upgrade.VillageUpgrade;

/** Prices, offers and trades of a village's economy. */
class EconomyRulesTest extends ServerTest {

    @Test
    void priceFollowsDemandOverSupplyWithinClampsAndMargins() {
        PriceCalculator p = new PriceCalculator();
        // The expected values fix the formula: 8 with 4 and 10 doubles to 16, 8 with 0 and 0 stays
        // 8, and results are kept between 1 and 1000.
        assertEquals(16, p.calculatePrice(IRON_INGOT, 8, 4, 10));
        assertEquals(8, p.calculatePrice(IRON_INGOT, 8, 0, 0));
        assertEquals(1, p.calculatePrice(STONE, 1, 100, 1));
        assertEquals(1000, p.calculatePrice(ANCIENT_DEBRIS, 256, 0, 100));
        // Both margins start from that 16 and round down: 12.8 becomes 12 and 19.2 becomes 19.
        assertEquals(12, p.calculateBuyPrice(IRON_INGOT, 4, 10)); // 16 x 0.8
        assertEquals(19, p.calculateSellPrice(IRON_INGOT, 4, 10)); // 16 x 1.2
    }

    @Test
    void reputationBandsAndForgeAdjustPrice() throws Exception {
        start();
        ex.run("summon villager");
        VillageEconomy eco = village().getEconomy(); // sells BREAD at 5, buys IRON_INGOT at 12
        // Pairs of reputation and BREAD price from a base of 5: 100 and up gives 2, 50 to 99 gives
        // 3, 25 to 49 gives 4, -25 to 24 keeps 5, -50 to -26 gives 6 and below -50 gives 7.
        int[][] repAndPrice = {{100, 2}, {99, 3}, {50, 3}, {49, 4}, {25, 4}, {24, 5},
                {-25, 5}, {-26, 6}, {-50, 6}, {-51, 7}};
        for (int[] c : repAndPrice) assertEquals(c[1], price(eco, BREAD, c[0]), "reputation " + c[0]);
        assertEquals(18, price(eco, IRON_INGOT, 100)); // what the village pays: 12 x 1.5
        assertEquals(6, price(eco, IRON_INGOT, -51)); // 12 x 0.5
        assertEquals(64, price(eco, DIAMOND, 100)); // no offer: the base price
        village().getUpgradeManager().unlockUpgrade(VillageUpgrade.FORGE);
        assertEquals(4, price(eco, BREAD, 0)); // 5 x 0.9
        assertEquals(2, price(eco, BREAD, 100)); // 5 x 0.4
        VillageAIPlugin.getInstance().getConfig().set("upgrades.forge.trade_price_reduction", 0.9);
        assertEquals(1, price(eco, BREAD, 100)); // 5 x 0.1 floored at 0.1, and the price at 1
    }

    static int price(VillageEconomy eco, Material m, int reputation) {
        // A fresh player for each call keeps one reputation from leaking into the next check.
        UUID player = UUID.randomUUID();
        eco.updatePlayerReputation(player, reputation);
        return eco.getAdjustedPrice(m, player);
    }

    @Test
    void dailyUpdateTurnsNeedsAndProductionIntoOffers() throws Exception {
        // Written before start so it is loaded at startup: a zero need, a material Bukkit doesn't
        // know and a need that production exactly meets must all yield no offer.
        write("economy_config.yml", String.join("\n", "village_needs:",
                "  daily_needs: {coal: 100, diamond: 10, gold_ingot: 0, unobtainium: 5}",
                "  daily_production: {diamond: 10, cobblestone: 9}"));
        start("village: {tick_interval: 1}");
        ex.run("summon villager");
        tickUntil(() -> village().getEconomy().getCurrentOffers().containsKey(COAL));
        Map<Material, TradeOffer> offers = village().getEconomy().getCurrentOffers();
        // A need of 100 coal comes out as 64 and a cobblestone production of 9 as 4; WHEAT is
        // offered though the file doesn't name it.
        assertEquals(List.of("BUY 64x COAL @ 800", "SELL 4x COBBLESTONE @ 1", "BUY 32x WHEAT @ 1"),
                List.of(describe(offers.get(COAL)), describe(offers.get(COBBLESTONE)), describe(offers.get(WHEAT))));
        assertFalse(offers.containsKey(DIAMOND)); // balanced
        assertFalse(offers.containsKey(GOLD_INGOT));
    }

    static String describe(TradeOffer o) {
        return o.getType() + " " + o.getQuantity() + "x " + o.getItem() + " @ " + o.getPricePerUnit();
    }

    @Test
    void tradesFillOffersPartlyAndRemoveEmptiedOnes() throws Exception {
        start();
        ex.run("summon villager");
        VillageEconomy eco = village().getEconomy();
        UUID p = steve.getUniqueId();
        assertTrue(eco.executeTrade(p, WHEAT, 10));
        assertEquals(22, eco.getCurrentOffers().get(WHEAT).getQuantity());
        // 23 is more than the 22 left, and the trade is refused whole rather than filled in part.
        assertFalse(eco.executeTrade(p, WHEAT, 23));
        assertTrue(eco.executeTrade(p, WHEAT, 22));
        assertNull(eco.getCurrentOffers().get(WHEAT));
        assertFalse(eco.executeTrade(p, WHEAT, 1));
        // The 32 wheat bought raise supply from 10 and lower demand from 40.
        assertEquals(10 + 32, eco.getSupplyData().getSupply(WHEAT));
        assertEquals(40 - 32, eco.getSupplyData().getDemand(WHEAT));
        assertTrue(eco.executeTrade(p, BREAD, 24));
        assertEquals(40 - 24, eco.getSupplyData().getSupply(BREAD));
        // One reputation point for each trade that went through; the two refused ones add nothing.
        assertEquals(3, eco.getPlayerReputation(p));
        assertEquals(3, eco.getTradeHistory().size());
    }

    @Test
    void tradeCommandRefusals() throws Exception {
        start();
        ex.run("summon villager");
        ex.run("give emerald 10");
        for (String bad : List.of("unobtainium", "wheat 0", "wheat -1", "wheat x"))
            assertEquals("Invalid material or quantity.", lastOf("/vtrade trade " + bad), bad);
        for (String none : List.of("diamond", "bread 1000000000"))
            assertEquals("No offer for that item.", lastOf("/vtrade trade " + none), none);
        assertEquals("You need 5x WHEAT", lastOf("/vtrade trade wheat 5"));
        assertEquals("You need 15 emeralds.", lastOf("/vtrade trade bread 3"));
        assertEquals(10, count(EMERALD));
        assertEquals(24, village().getEconomy().getCurrentOffers().get(BREAD).getQuantity());
        // 500, 500 lies outside the default 64-block check radius of the village.
        ex.run("move 500 500");
        assertEquals(List.of("No village found nearby!"), say("/vtrade trade"));
    }

    String lastOf(String line) { ex.run(line); return last(); }

    @Test
    void guiRefusesAnOfferAlreadyTaken() throws Exception {
        start();
        ex.run("summon villager");
        ex.run("/vtrade gui");
        int wheat = JobsTest.slotOf(steve.getOpenInventory().getTopInventory(), WHEAT);
        ex.run("give wheat 32");
        ex.run("/vtrade trade wheat 32"); // the village buys no more wheat
        ex.run("give wheat 32");
        // The slot was found before the offer ran out; clicking its stale icon trades nothing and
        // leaves the 32 wheat.
        steve.click(wheat);
        assertEquals(32, count(WHEAT));
    }
}
