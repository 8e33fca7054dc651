// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class StandInEntity implements Entity {
    private final UUID uuid;
    private final int entityId;
    private final EntityType type;
    final StandInWorld world;
    Location location;
    volatile boolean dead;
    private String customName;
    private boolean customNameVisible;

    StandInEntity(StandInWorld world, EntityType type, Location location) {
        this(world, type, location, UUID.randomUUID());
    }

    StandInEntity(StandInWorld world, EntityType type, Location location, UUID uuid) {
        this.uuid = uuid;
        this.world = world;
        this.type = type;
        this.location = new Location(world, location.getX(), location.getY(), location.getZ());
        this.entityId = world.nextEntityId();
    }

    void tick() {}

    /** Moves the entity within its world. */
    public void teleport(double x, double y, double z) { location = new Location(world, x, y, z); }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return entityId; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return world; }
    @Override public boolean isDead() { return dead; }

    @Override
    public void remove() {
        dead = true;
        world.forget(this);
    }

    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public boolean isCustomNameVisible() { return customNameVisible; }
    @Override public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    @Override
    public String toString() {
        return "#" + entityId + " " + type + (customName == null ? "" : " \"" + customName + "\"")
                + String.format(" at %.0f %.0f %.0f", location.getX(), location.getY(), location.getZ());
    }
}
