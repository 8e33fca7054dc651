/*
 * Describes one village offer to buy or sell a quantity of a material at a fixed unit price,
 * stamped with its creation time in epoch milliseconds. The active flag makes the offer
 * single-use: execute succeeds once and clears the flag, and setActive can reopen or withdraw the
 * offer.
 */
package vn.synozo.villageai.economy;

import java.util.UUID;

import org.bukkit.Material;

public class TradeOffer {
    public enum TradeType {
        BUY,    // Village buying from player
        SELL    // Village selling to player
    }

    private final UUID offeringVillage;
    private final Material item;
    private final int quantity;
    private final int pricePerUnit;
    private final TradeType type;
    private final long createdTime;
    private boolean active = true;

    public TradeOffer(UUID villageId, Material item, int qty, int price, TradeType type) {
        this.offeringVillage = villageId;
        this.item = item;
        this.quantity = qty;
        this.pricePerUnit = price;
        this.type = type;
        this.createdTime = System.currentTimeMillis();
    }

    public UUID getOfferingVillage() {
        return offeringVillage;
    }

    public Material getItem() {
        return item;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPricePerUnit() {
        return pricePerUnit;
    }

    public TradeType getType() {
        return type;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Only flips the flag: the first call returns true, and every later call returns false until
     * setActive(true).
     */
    public boolean execute() {
        if (!active) {
            return false;
        }
        active = false;
        return true;
    }

    public int getTotalPrice() {
        // Computed as an int product; for example, 64 planks at 2 emeralds each total 128.
        return quantity * pricePerUnit;
    }

    @Override
    public String toString() {
        return String.format("%s %dx %s for %d emeralds each (%s)",
            type == TradeType.BUY ? "Buying" : "Selling", quantity, item.name(), pricePerUnit,
            active ? "Active" : "Inactive");
    }
}
