// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
