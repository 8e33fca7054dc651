/*
 * Lists the four village upgrades, each with a display name and a description; UpgradeManager keys
 * costs and contributions by these constants.
 */
package vn.synozo.villageai.upgrade;

public enum VillageUpgrade {
    WALL("Wall", "Reduces mob damage to golems by 20%"),
    WATCHTOWER("Watchtower", "Increases detection radius by 32 blocks"),
    GRANARY("Granary", "Generates 2 extra quests per cycle"),
    FORGE("Forge", "Reduces all trade prices by 10%");

    private final String displayName;
    private final String description;

    VillageUpgrade(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Saving uses name(), not this text, so changing display names leaves saved data readable.
     */
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
}
