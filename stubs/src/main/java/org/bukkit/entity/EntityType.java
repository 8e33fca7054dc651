// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(20), VILLAGER(20), IRON_GOLEM(100), ZOMBIE(20), PILLAGER(24), VINDICATOR(24), EVOKER(24),
    RAVAGER(100), WITCH(26), ITEM(0);

    private final double maxHealth;

    EntityType(double maxHealth) { this.maxHealth = maxHealth; }

    /** Health a new entity of this type starts with; 0 for what is not alive. */
    public double getMaxHealth() { return maxHealth; }
}
