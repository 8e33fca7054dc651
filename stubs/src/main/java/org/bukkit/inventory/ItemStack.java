// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * This lacks Bukkit's equals, which compares the amount as well as type and meta, so here only
 * identity counts.
 */
public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    /**
     * This never returns null, even for air, whereas Bukkit returns null for air.
     */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta.Data() : meta.clone(); }
    public void setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && getItemMeta().equals(o.getItemMeta());
    }

    @Override
    public String toString() {
        return amount + "x " + type + (meta != null && meta.getDisplayName() != null ? " \"" + meta.getDisplayName() + "\"" : "");
    }
}
