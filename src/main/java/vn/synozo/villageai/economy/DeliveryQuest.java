/*
 * Implements a quest that asks a player to bring a given quantity of one material, reading
 * progress straight from the player's inventory rather than from items handed in. Acceptance moves
 * the status to IN_PROGRESS and prints the terms. Progress and completion checks recount the
 * inventory into the delivered field. Rewarding removes the required items, pays emeralds and
 * marks the quest COMPLETED.
 */
package vn.synozo.villageai.economy;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DeliveryQuest extends Quest {
    private final Material item;
    private final int quantity;
    /**
     * Holds the count from the last progress or completion check; the items themselves stay in the
     * player's inventory.
     */
    private int delivered = 0;

    public DeliveryQuest(UUID villageId, Material item, int quantity, String title, String description, int reward) {
        super(villageId, title, description, reward);
        this.item = item;
        this.quantity = quantity;
    }

    @Override
    public void onAccept(Player player) {
        this.status = QuestStatus.IN_PROGRESS;
        player.sendMessage("§aQuest accepted: §f" + title);
        player.sendMessage("§7" + description);
        player.sendMessage("§7Bring §f" + quantity + "x " + formatName(item.name()) + " §7to the village.");
        player.sendMessage("§7Reward: §6" + reward + " emeralds");
        player.sendMessage("§7Deadline: §e" + deadline.toLocalDate());
    }

    @Override
    public void onProgress(Player player) {
        int has = countItems(player, item);
        // The count is capped at the target, so holding 40 items for a 32-item request reports
        // 32/32.
        this.delivered = Math.min(has, quantity);
        if (this.delivered > 0) {
            player.sendMessage("§eProgress: §f" + delivered + "/" + quantity + " " + formatName(item.name()));
        }
    }

    @Override
    public boolean isCompleted(Player player) {
        // Unlike onProgress, this stores the full, uncapped count.
        this.delivered = countItems(player, item);
        return this.delivered >= quantity;
    }

    @Override
    public void onReward(Player player) {
        removeItems(player, item, quantity);
        int remaining = reward;
        // Emeralds are added in stacks of at most 64, so a reward of 150 becomes 64, 64 and 22.
        // Whatever does not fit in the inventory is dropped at the player's location.
        while (remaining > 0) {
            int stack = Math.min(remaining, 64);
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(new ItemStack(Material.EMERALD, stack));
            leftover.values().forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
            remaining -= stack;
        }
        player.sendMessage("§aQuest completed! §6+" + reward + " emeralds!");
        this.status = QuestStatus.COMPLETED;
    }

    private int countItems(Player p, Material mat) {
        int count = 0;
        for (ItemStack is : p.getInventory().getContents()) {
            if (is != null && is.getType() == mat) count += is.getAmount();
        }
        return count;
    }

    private void removeItems(Player p, Material mat, int amount) {
        int rem = amount;
        for (ItemStack is : p.getInventory().getContents()) {
            // Stacks are drained in inventory order; with stacks of 10 and 30 and 32 needed, the
            // first is emptied and the second keeps 8.
            if (is != null && is.getType() == mat && rem > 0) {
                int take = Math.min(is.getAmount(), rem);
                is.setAmount(is.getAmount() - take);
                rem -= take;
            }
        }
    }

    private String formatName(String name) {
        // For example, IRON_INGOT becomes "Iron ingot".
        String s = name.replace('_', ' ').toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public Material getItem() { return item; }
    public int getQuantity() { return quantity; }
    public int getDelivered() { return delivered; }
}
