// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** The player: messages it gets are kept and shown, and it has a 36-slot inventory. */
public class StandInPlayer extends StandInLiving implements Player {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final String name;
    private final StandInInventory inventory = new StandInInventory(null, 36, "Inventory");
    private volatile Inventory open;
    private boolean op;

    StandInPlayer(StandInWorld world, String name, Location location) {
        // The same name has the same UUID in every run, as offline-mode servers give.
        super(world, EntityType.PLAYER, location,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override public String getName() { return name; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message.replaceAll("\u00a7.", ""));
    }

    @Override public boolean hasPermission(String permission) { return world.server.hasPermission(permission, op); }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = inventory;
        return () -> inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        Inventory top = open;
        return top == null ? null : () -> top;
    }

    @Override
    public void closeInventory() {
        Inventory top = open;
        if (top == null) return;
        open = null;
        world.server.callEvent(new InventoryCloseEvent(this, top));
    }

    /** Clicks a slot of the open inventory: unless a handler cancels it, the item moves to the player. */
    public boolean click(int rawSlot) {
        Inventory top = open;
        if (top == null || rawSlot < 0 || rawSlot >= top.getSize()) return false;
        InventoryClickEvent event = new InventoryClickEvent(this, top, rawSlot);
        world.server.callEvent(event);
        ItemStack item = top.getItem(rawSlot);
        if (event.isCancelled() || item == null) return false;
        // The item goes straight into the player's inventory, not onto the cursor as in the game.
        top.setItem(rawSlot, null);
        inventory.addItem(item).values().forEach(left -> world.dropItemNaturally(getLocation(), left));
        return true;
    }
}
