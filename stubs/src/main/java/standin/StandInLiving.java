// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A living entity: health that damage lowers until death, and potion effects that wear off. */
public class StandInLiving extends StandInEntity implements LivingEntity {
    private double health;
    private Player killer;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();

    StandInLiving(StandInWorld world, EntityType type, Location location) {
        this(world, type, location, UUID.randomUUID());
    }

    StandInLiving(StandInWorld world, EntityType type, Location location, UUID uuid) {
        super(world, type, location, uuid);
        health = type.getMaxHealth();
    }

    @Override
    void tick() {
        effects.replaceAll((t, e) -> new PotionEffect(t, e.getDuration() - 1, e.getAmplifier()));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }

    @Override public double getHealth() { return health; }

    @Override
    public void damage(double amount, Entity source) {
        if (dead) return;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, this, amount);
        world.server.callEvent(event);
        if (event.isCancelled()) return;
        health = Math.max(0, health - event.getDamage());
        if (health > 0) return;
        killer = source instanceof Player p ? p : null;
        // Players too get a plain EntityDeathEvent and are removed here, whereas on Bukkit a
        // player's death fires PlayerDeathEvent and the player stays to respawn.
        world.server.callEvent(new EntityDeathEvent(this));
        remove();
    }

    @Override public Player getKiller() { return killer; }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public Map<PotionEffectType, PotionEffect> getEffects() { return Map.copyOf(effects); }

    @Override
    public String toString() {
        return super.toString() + String.format(" health %.1f/%.0f", health, getType().getMaxHealth())
                + (effects.isEmpty() ? "" : " effects " + effects.keySet());
    }
}
