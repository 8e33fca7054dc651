// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getHealth();
    /** Damage dealt by source: the damage event runs first, and at 0 health the entity dies. */
    void damage(double amount, Entity source);
    Player getKiller();
    boolean hasPotionEffect(PotionEffectType type);
    boolean addPotionEffect(PotionEffect effect);
}
