/*
 * Builds lists of delivery quests for a village. The routine set has one fixed wheat request, two
 * chance-based requests and a random number of special requests; the emergency set holds a single
 * bread request. The village's string ID is turned into a name-based UUID, so quests from the same
 * village carry the same village UUID across calls. The granary upgrade adds extra special
 * requests, with the count read from plugin configuration.
 */
package vn.synozo.villageai.economy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;

import vn.synozo.villageai.Village;
import vn.synozo.villageai.VillageAIPlugin;
import vn.synozo.villageai.upgrade.VillageUpgrade;

public class QuestGenerator {
    
    // Tạo quests cho làng.
    public List<Quest> generateQuestsForVillage(Village village) {
        List<Quest> quests = new ArrayList<>();
        UUID villageUUID = UUID.nameUUIDFromBytes(village.getId().getId().getBytes(StandardCharsets.UTF_8));
        
        // Kiểm tra xem village có GRANARY không
        boolean hasGranary = village.getUpgradeManager().hasUpgrade(VillageUpgrade.GRANARY);
        // Without a configured value, a granary adds 2.
        int bonusQuests = hasGranary ? VillageAIPlugin.getInstance().getConfig().getInt("upgrades.granary.extra_quests", 2) : 0;

        quests.add(new DeliveryQuest(villageUUID, Material.WHEAT, 32, "Feed our villagers", "Our villagers are hungry! Bring 32 wheat.", 96));
        // Each chance is rolled independently: planks appear in about 60% of calls and iron in
        // about 40%.
        if (Math.random() < 0.6) quests.add(new DeliveryQuest(villageUUID, Material.OAK_PLANKS, 64, "Repair village buildings", "Bring 64 oak planks for repairs.", 100));
        if (Math.random() < 0.4) quests.add(new DeliveryQuest(villageUUID, Material.IRON_INGOT, 16, "Forge new tools", "Our blacksmith needs iron for tools.", 192));
        
        // Số quest yêu cầu random dựa trên probability + bonus từ GRANARY
        int randomCount = (Math.random() < 0.3 ? 1 : 0) + bonusQuests;

        for (int i = 0; i < randomCount; i++) {
            Material randomItem = getRandomNeededItem();
            quests.add(new DeliveryQuest(villageUUID, randomItem, 32, "Special request", "The village needs " + randomItem.name().toLowerCase().replace("_", " ") + ".", getReward(randomItem)));
        }

        return quests;
    }

    // Tạo quests khẩn cấp.
    public List<Quest> generateEmergencyQuests(Village village) {
        UUID villageUUID = UUID.nameUUIDFromBytes(village.getId().getId().getBytes(StandardCharsets.UTF_8));
        List<Quest> quests = new ArrayList<>();
        quests.add(new DeliveryQuest(villageUUID, Material.BREAD, 16, "Emergency supplies!", "Village under attack! Bring food immediately!", 75));
        return quests;
    }

    private Material getRandomNeededItem() {
        Material[] items = {Material.STONE, Material.OAK_PLANKS, Material.COAL, Material.IRON_INGOT, Material.GOLD_INGOT, Material.DIAMOND, Material.EMERALD};
        // Math.random() is always below 1, so the index falls in 0 to 6 and stays inside the
        // array.
        return items[(int)(Math.random() * items.length)];
    }

    private int getReward(Material mat) {
        // Each special request asks for 32 items, so 32 diamonds pay 3072 and 32 stone pay 50.
        return switch (mat) {
            case STONE, OAK_PLANKS -> 50;
            case COAL -> 200;
            case IRON_INGOT -> 384;
            case GOLD_INGOT -> 768;
            case DIAMOND -> 3072;
            case EMERALD -> 6144;
            default -> 100;
        };
    }
}
