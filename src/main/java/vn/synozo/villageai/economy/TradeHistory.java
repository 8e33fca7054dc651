/*
 * Records one trade as fixed values: which player traded with which village, the material, the
 * quantity, the unit price, the direction and an epoch-millisecond timestamp. Derived views give
 * the total value, the timestamp as a local date-time and a one-line summary.
 */
package vn.synozo.villageai.economy;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;

import org.bukkit.Material;

public class TradeHistory {
    private final UUID playerId;
    private final UUID villageId;
    private final Material item;
    private final int quantity;
    private final int pricePerUnit;
    private final TradeOffer.TradeType tradeType;
    private final long timestamp;

    public TradeHistory(UUID playerId, UUID villageId, Material item, int quantity, int pricePerUnit,
                       TradeOffer.TradeType tradeType, long timestamp) {
        this.playerId = playerId;
        this.villageId = villageId;
        this.item = item;
        this.quantity = quantity;
        this.pricePerUnit = pricePerUnit;
        this.tradeType = tradeType;
        this.timestamp = timestamp;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public UUID getVillageId() {
        return villageId;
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

    public TradeOffer.TradeType getTradeType() {
        return tradeType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTotalValue() {
        // Computed in int; for example, 16 items at 8 emeralds each give 128.
        return quantity * pricePerUnit;
    }

    public LocalDateTime getDateTime() {
        // The timestamp is read as epoch milliseconds and shown in the system default time zone.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
    }

    @Override
    public String toString() {
        // Any type other than BUY, which here means SELL, is worded as "Sold".
        String action = tradeType == TradeOffer.TradeType.BUY ? "Bought" : "Sold";
        return String.format("%s %dx %s for %d emeralds each (total: %d) at %s",
            action, quantity, item.name(), pricePerUnit, getTotalValue(), getDateTime());
    }
}
