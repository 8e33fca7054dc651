// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    InventoryHolder getHolder();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    /** Fills matching stacks up to their max stack size, then empty slots; returns what did not fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** The live stacks, empty slots as null. */
    ItemStack[] getContents();
    void clear();
}
