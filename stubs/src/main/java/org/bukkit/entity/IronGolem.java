// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.entity;

public interface IronGolem extends LivingEntity {
    boolean isPlayerCreated();
    void setPlayerCreated(boolean playerCreated);
}
