/*
 * Routes inventory events for TradeGui inventories, recognised by their holder rather than by the
 * openGuis map. Clicks are cancelled and forwarded to the holding TradeGui, and closing one
 * removes the player's entry from the map shared with EconomyCommand.
 */
package vn.synozo.villageai.commands;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

import vn.synozo.villageai.gui.TradeGui;

/**
 * Listens for inventory clicks on open GUIs and delegates to the open TradeGui.
 */
public class GuiListener implements Listener {

    private final Map<UUID, TradeGui> openGuis;

    public GuiListener(Map<UUID, TradeGui> openGuis) {
        this.openGuis = openGuis;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory().getHolder() instanceof TradeGui gui)) return;
        // The click is cancelled before the empty-slot check, so no click can move items in a
        // trade inventory.
        e.setCancelled(true);
        if (e.getCurrentItem() == null) return;
        // The raw slot numbers the top and bottom inventories together.
        gui.handleClick(e.getRawSlot(), p);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (e.getInventory().getHolder() instanceof TradeGui) {
            openGuis.remove(e.getPlayer().getUniqueId());
        }
    }
}
