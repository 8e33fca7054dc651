// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A click on a raw slot of the top inventory a player has open. */
public class InventoryClickEvent extends CancellableEvent {
    private final HumanEntity who;
    private final Inventory inventory;
    private final int rawSlot;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot) {
        this.who = who; this.inventory = inventory; this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return who; }
    public Inventory getInventory() { return inventory; }
    public int getRawSlot() { return rawSlot; }
    /**
     * Reads the top inventory only; Bukkit also resolves raw slots of the player's own inventory.
     */
    public ItemStack getCurrentItem() { return inventory.getItem(rawSlot); }
}
