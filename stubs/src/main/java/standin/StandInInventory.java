// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots of live item stacks; a stack whose amount reaches 0 counts as an empty slot. */
public class StandInInventory implements PlayerInventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    public String getTitle() { return title; }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override
    public synchronized ItemStack getItem(int slot) {
        ItemStack s = slots[slot];
        return s == null || s.getAmount() <= 0 ? null : s;
    }

    /**
     * Keeps the given stack itself, so later changes to it show in the slot; CraftBukkit stores a
     * copy.
     */
    @Override public synchronized void setItem(int slot, ItemStack item) { slots[slot] = item; }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int max = item.getMaxStackSize();
            int rest = item.getAmount();
            for (int s = 0; s < slots.length && rest > 0; s++) {
                ItemStack here = getItem(s);
                if (here == null || !here.isSimilar(item) || here.getAmount() >= max) continue;
                int put = Math.min(rest, max - here.getAmount());
                here.setAmount(here.getAmount() + put);
                rest -= put;
            }
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (getItem(s) != null) continue;
                slots[s] = copy(item, Math.min(rest, max));
                rest -= slots[s].getAmount();
            }
            if (rest > 0) left.put(i, copy(item, rest));
        }
        return left;
    }

    private static ItemStack copy(ItemStack item, int amount) {
        ItemStack c = new ItemStack(item.getType(), amount);
        c.setItemMeta(item.getItemMeta());
        return c;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        for (int s = 0; s < slots.length; s++) slots[s] = getItem(s);
        return slots.clone();
    }

    @Override public synchronized void clear() { Arrays.fill(slots, null); }

    /** The filled slots as "slot: stack". */
    public synchronized List<String> describe() {
        List<String> out = new ArrayList<>();
        for (int s = 0; s < slots.length; s++) if (getItem(s) != null) out.add(s + ": " + slots[s]);
        return out;
    }
}
