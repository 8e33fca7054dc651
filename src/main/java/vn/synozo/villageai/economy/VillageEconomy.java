/*
 * Runs one village's trading market. Configured daily needs and production feed SupplyData, which
 * drives buy and sell offers, kept at most one per material in currentOffers. Player trades feed
 * supply, demand, history and reputation back in. The constructor loads economy_config.yml,
 * records needs and seeds three fixed offers. Later, updateEconomy reruns the analysis at most
 * once per interval: it reprices existing offers, generates new ones and drops stale ones.
 * getAdjustedPrice combines an offer's stored price with the player's reputation and the forge
 * upgrade.
 */
package vn.synozo.villageai.economy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import vn.synozo.villageai.Village;
import vn.synozo.villageai.VillageAIPlugin;
import vn.synozo.villageai.upgrade.VillageUpgrade;

public class VillageEconomy {

  /**
   * Cap on tradeHistory; executeTrade drops the oldest entries beyond this count.
   */
  private static final int MAX_HISTORY_SIZE = 500;

  private final Village village;
  private final SupplyData supplyData;
  private final PriceCalculator priceCalculator;
  /**
   * Price or quantity changes replace the entry with a new TradeOffer object rather than editing
   * the old one in place.
   */
  private final Map<Material, TradeOffer> currentOffers = new ConcurrentHashMap<>();
  private final List<TradeHistory> tradeHistory = new CopyOnWriteArrayList<>();
  /**
   * Running sum per player, read as 0 when absent; each successful executeTrade adds 1.
   */
  private final Map<UUID, Integer> playerReputation = new ConcurrentHashMap<>();

  // Cache config to avoid repeated disk I/O
  private FileConfiguration cachedEcoConfig;

  /**
   * Only updateEconomy checks this; executeTrade and getAdjustedPrice work regardless.
   */
  private boolean enabled = true;
  /**
   * Starting at 0 lets the first updateEconomy call pass the interval check.
   */
  private long lastEconomyUpdate = 0;
  /**
   * Also serves as the maximum offer age in cleanupOldOffers.
   */
  private static final long ECONOMY_UPDATE_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours in milliseconds

  public VillageEconomy(Village village) {
    this.village = village;
    this.supplyData = new SupplyData();
    this.priceCalculator = new PriceCalculator();
    // The config must be loaded first, because analyzeVillageNeeds reads the cached copy and
    // returns early when it is null.
    reloadEconomyConfig();
    initializeEconomy();
  }

  /**
   * A missing file gives Bukkit an empty configuration, so no needs or production are recorded;
   * new values apply at the next analysis.
   */
  public void reloadEconomyConfig() {
    VillageAIPlugin plugin = VillageAIPlugin.getInstance();
    this.cachedEcoConfig = YamlConfiguration.loadConfiguration(
      new File(plugin.getDataFolder(), "economy_config.yml")
    );
  }

  // Helper to generate a deterministic UUID for the village
  private UUID getVillageUUID() {
    // Name-based UUID of the village id string, so every call for the same village yields the same
    // value for all offers and history rows.
    return UUID.nameUUIDFromBytes(village.getId().getId().getBytes(StandardCharsets.UTF_8));
  }

  private void initializeEconomy() {
    analyzeVillageNeeds();
    generateInitialOffers();
  }

  public void updateEconomy() {
    if (!enabled) return;

    long currentTime = System.currentTimeMillis();
    // A call within 86,400,000 ms of the last accepted run returns without changes, so callers may
    // invoke this often.
    if (currentTime - lastEconomyUpdate < ECONOMY_UPDATE_INTERVAL) {
      return; // Only update every 24 hours
    }

    lastEconomyUpdate = currentTime;

    // Needs come first so prices see current supply and demand. Repricing runs before
    // generateTradeOffers overwrites imbalanced materials. Cleanup runs last, removing inactive
    // offers or those older than the interval.
    analyzeVillageNeeds();
    updateAllPrices();
    generateTradeOffers();
    cleanupOldOffers();
  }

  private void analyzeVillageNeeds() {
    FileConfiguration ecoConfig = cachedEcoConfig;
    if (ecoConfig == null) {
      return;
    }

    // Keys are material names, uppercased before lookup. Unknown names make valueOf throw and are
    // skipped, and amounts of zero or less are ignored.
    if (ecoConfig.contains("village_needs.daily_needs")) {
      for (String itemName : ecoConfig.getConfigurationSection("village_needs.daily_needs").getKeys(false)) {
        try {
          Material material = Material.valueOf(itemName.toUpperCase());
          int amount = ecoConfig.getInt("village_needs.daily_needs." + itemName, 0);
          if (amount > 0) {
            supplyData.updateDemand(material, amount);
          }
        } catch (IllegalArgumentException ignored) {
        }
      }
    }

    // Same parsing rules as daily_needs, feeding supply instead of demand.
    if (ecoConfig.contains("village_needs.daily_production")) {
      for (String itemName : ecoConfig.getConfigurationSection("village_needs.daily_production").getKeys(false)) {
        try {
          Material material = Material.valueOf(itemName.toUpperCase());
          int amount = ecoConfig.getInt("village_needs.daily_production." + itemName, 0);
          if (amount > 0) {
            supplyData.updateSupply(material, amount);
          }
        } catch (IllegalArgumentException ignored) {
        }
      }
    }
  }

  /**
   * Takes the union of materials with supply, demand or an offer, but updateTradeOfferPrice
   * changes only those holding an active offer.
   */
  private void updateAllPrices() {
    Set<Material> materials = new HashSet<>();
    materials.addAll(supplyData.getAllSupply().keySet());
    materials.addAll(supplyData.getAllDemand().keySet());
    materials.addAll(currentOffers.keySet());

    for (Material material : materials) {
      int supply = supplyData.getSupply(material);
      int demand = supplyData.getDemand(material);
      updateTradeOfferPrice(material, supply, demand);
    }
  }

  private void generateTradeOffers() {
    Set<Material> materials = new HashSet<>();
    materials.addAll(supplyData.getAllSupply().keySet());
    materials.addAll(supplyData.getAllDemand().keySet());

    for (Material material : materials) {
      if (!isValidTradeItem(material)) continue;

      int supply = supplyData.getSupply(material);
      int demand = supplyData.getDemand(material);

      // Demand above twice supply yields a BUY offer for half the gap, clamped to 1..64; e.g.
      // demand 100, supply 20 gives 80/2 = 40 units.
      if (demand > supply * 2) {
        int suggested = Math.max(1, (demand - supply) / 2);
        int quantity = Math.min(64, suggested);
        TradeOffer offer =
          new TradeOffer(
            getVillageUUID(),
            material,
            quantity,
            priceCalculator.calculateBuyPrice(material, supply, demand),
            TradeOffer.TradeType.BUY
          );
        currentOffers.put(material, offer);
      } else if (supply > demand * 2) {
        int suggested = Math.max(1, (supply - demand) / 4);
        int quantity = Math.min(64, suggested);
        TradeOffer offer =
          new TradeOffer(
            getVillageUUID(),
            material,
            quantity,
            priceCalculator.calculateSellPrice(material, supply, demand),
            TradeOffer.TradeType.SELL
          );
        currentOffers.put(material, offer);
      }
    }
  }

  /**
   * A missing or inactive offer is left as is; otherwise it is replaced with the same quantity and
   * type at the calculator's price for that type.
   */
  private void updateTradeOfferPrice(Material material, int supply, int demand) {
    TradeOffer existingOffer = currentOffers.get(material);
    if (existingOffer == null || !existingOffer.isActive()) return;

    int newPrice =
      existingOffer.getType() == TradeOffer.TradeType.BUY
        ? priceCalculator.calculateBuyPrice(material, supply, demand)
        : priceCalculator.calculateSellPrice(material, supply, demand);

    currentOffers.put(
      material,
      new TradeOffer(
        getVillageUUID(),
        material,
        existingOffer.getQuantity(),
        newPrice,
        existingOffer.getType()
      )
    );
  }

  /**
   * Fixed starter offers as (quantity, price per unit), independent of config: buy 32 wheat at 4,
   * buy 16 iron at 12, sell 24 bread at 5.
   */
  private void generateInitialOffers() {
    currentOffers.put(
      Material.WHEAT,
      new TradeOffer(
        getVillageUUID(),
        Material.WHEAT,
        32,
        4,
        TradeOffer.TradeType.BUY
      )
    );
    currentOffers.put(
      Material.IRON_INGOT,
      new TradeOffer(
        getVillageUUID(),
        Material.IRON_INGOT,
        16,
        12,
        TradeOffer.TradeType.BUY
      )
    );
    currentOffers.put(
      Material.BREAD,
      new TradeOffer(
        getVillageUUID(),
        Material.BREAD,
        24,
        5,
        TradeOffer.TradeType.SELL
      )
    );
  }

  private void cleanupOldOffers() {
    long currentTime = System.currentTimeMillis();

    currentOffers
      .entrySet()
      .removeIf(entry -> {
        TradeOffer offer = entry.getValue();
        // Remove inactive offers or offers older than 24 hours
        boolean shouldRemove =
          !offer.isActive() ||
          (currentTime - offer.getCreatedTime()) > ECONOMY_UPDATE_INTERVAL;
        // Removed offers are also marked inactive, so anyone still holding the object, such as
        // through a copy from getCurrentOffers, sees it closed.
        if (shouldRemove && offer.isActive())
          offer.setActive(false);
        return shouldRemove;
      });
  }

  /**
   * Excludes non-items, air and spawn eggs; only generateTradeOffers applies this filter.
   */
  private boolean isValidTradeItem(Material material) {
    return (
      material.isItem() &&
      !material.isAir() &&
      !material.name().contains("SPAWN_EGG")
    );
  }

  /**
   * Returns false and changes nothing when there is no active offer for the material or it holds
   * fewer units than requested.
   */
  public boolean executeTrade(
    UUID playerId,
    Material material,
    int quantity
  ) {
    TradeOffer offer = currentOffers.get(material);
    if (offer == null || !offer.isActive() || offer.getQuantity() < quantity) {
      return false;
    }

    tradeHistory.add(
      new TradeHistory(
        playerId,
        getVillageUUID(),
        material,
        quantity,
        offer.getPricePerUnit(),
        offer.getType(),
        System.currentTimeMillis()
      )
    );

    // Limit history to 500 entries per village to save memory
    while (tradeHistory.size() > MAX_HISTORY_SIZE) {
      // One entry is added per trade, so this normally removes at most one; each removal copies
      // the backing array.
      tradeHistory.remove(0);
    }

    // For a BUY offer the village takes goods from the player, so supply grows and demand is
    // fulfilled; a SELL offer draws down village supply.
    if (offer.getType() == TradeOffer.TradeType.BUY) {
      supplyData.updateSupply(material, quantity);
      supplyData.fulfillDemand(material, quantity);
    } else {
      supplyData.consumeSupply(material, quantity);
    }

    updatePlayerReputation(playerId, 1);
    // The traded offer is closed; what is left of it is offered anew below, so a GUI still
    // showing the old one sees it as gone.
    offer.execute();

    // Trading the full quantity drops the offer. Otherwise a new offer for the rest replaces it at
    // the same price and type; e.g. 32 wheat minus 10 leaves 22.
    if (offer.getQuantity() <= quantity) {
      currentOffers.remove(material);
    } else {
      currentOffers.put(
        material,
        new TradeOffer(
          getVillageUUID(),
          material,
          offer.getQuantity() - quantity,
          offer.getPricePerUnit(),
          offer.getType()
        )
      );
    }

    return true;
  }

  public void updatePlayerReputation(UUID playerId, int change) {
    // merge stores the change as is for a new player or adds it to the existing value, atomically
    // per key.
    playerReputation.merge(playerId, change, Integer::sum);
  }

  public int getPlayerReputation(UUID playerId) {
    return playerReputation.getOrDefault(playerId, 0);
  }

  /**
   * Starts from the reputation multiplier, subtracts the forge reduction (floored at 0.1), and
   * applies the result to the active offer's price. E.g. reputation 50 with forge gives 0.7 - 0.1
   * = 0.6; on a BUY offer that becomes 1.4, so 12 turns into 16. Without an active offer, the
   * calculator's base price is returned unadjusted.
   */
  public int getAdjustedPrice(Material material, UUID playerId) {
    int reputation = getPlayerReputation(playerId);
    double modifier = getReputationMultiplier(reputation);

    // Ambil pengurangan dari config.yml atau default
    if (village.getUpgradeManager().hasUpgrade(VillageUpgrade.FORGE)) {
      // Reads the plugin's main config on each call, not the cached economy config.
      FileConfiguration config = VillageAIPlugin.getInstance().getConfig();
      double reduction = config.getDouble(
        "upgrades.forge.trade_price_reduction",
        0.1
      ); 
      modifier = Math.max(0.1, modifier - reduction);
    }

    TradeOffer offer = currentOffers.get(material);
    if (offer != null && offer.isActive()) {
      // A BUY offer pays the player, so a discount there becomes a bonus of the same size, and a
      // markup a cut.
      if (offer.getType() == TradeOffer.TradeType.BUY) modifier = 2 - modifier;
      // Truncates toward zero, so a 4-unit price at 0.85 becomes 3, but never below 1 emerald.
      return Math.max(1, (int) (offer.getPricePerUnit() * modifier));
    }

    return priceCalculator.getBasePrice(material);
  }

  /**
   * Bands are tested from the top, so each lower bound is inclusive; e.g. 30 gives 0.85, -25 gives
   * 1.0, -26 gives 1.3, -51 gives 1.5.
   */
  private double getReputationMultiplier(int reputation) {
    if (reputation >= 100) return 0.5; // 50% discount
    if (reputation >= 50) return 0.7; // 30% discount
    if (reputation >= 25) return 0.85; // 15% discount
    if (reputation >= -25) return 1.0; // No change
    if (reputation >= -50) return 1.3; // 30% markup
    return 1.5; // 50% markup
  }

  public SupplyData getSupplyData() {
    return supplyData;
  }

  public PriceCalculator getPriceCalculator() {
    return priceCalculator;
  }

  public Map<Material, TradeOffer> getCurrentOffers() {
    // Shallow copy: map changes by callers don't reach this economy, but the TradeOffer objects
    // are shared.
    return new ConcurrentHashMap<>(currentOffers);
  }

  public List<TradeHistory> getTradeHistory() {
    return new CopyOnWriteArrayList<>(tradeHistory);
  }

  public Village getVillage() {
    return village;
  }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
