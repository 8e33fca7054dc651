// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    World getWorld(String name);
    Entity getEntity(UUID id);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Inventory createInventory(InventoryHolder holder, int size, String title);
}
