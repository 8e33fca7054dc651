// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    long getTime();
    void setTime(long time);
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(Location location);
    Entity spawnEntity(Location location, EntityType type);
    Entity getEntity(UUID id);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    List<Player> getPlayers();
    Item dropItemNaturally(Location location, ItemStack item);
    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
