// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit;

public enum Material {
    AIR, GRASS_BLOCK, STONE, COBBLESTONE, DIRT, OAK_PLANKS, OAK_LOG, BIRCH_LOG, OAK_DOOR,
    CRAFTING_TABLE, GRAY_STAINED_GLASS_PANE,
    WHEAT, CARROT, POTATO, BREAD, COOKED_BEEF, COOKED_PORKCHOP, GOLDEN_CARROT,
    COAL, IRON_INGOT, COPPER_INGOT, GOLD_INGOT, REDSTONE, DIAMOND, EMERALD, NETHERITE_INGOT,
    ANCIENT_DEBRIS, ENCHANTED_BOOK(1),
    IRON_SWORD(1), IRON_PICKAXE(1), DIAMOND_SWORD(1), DIAMOND_PICKAXE(1);

    private final int maxStackSize;

    Material() { this(64); }
    Material(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isAir() { return this == AIR; }
    /** Every material named here, air included, has an item form. */
    public boolean isItem() { return true; }
}
