// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

/** A flat world: grass up to y = 63, air above but for placed blocks; time advances one per tick. */
public class StandInWorld implements World {
    public static final int GROUND = 63;

    final StandInServer server;
    private final String name;
    private volatile long time = 1000;
    private final Map<UUID, StandInEntity> entities = new ConcurrentHashMap<>();
    private final Map<List<Integer>, BlockData> blocks = new ConcurrentHashMap<>();
    private final AtomicInteger nextEntityId = new AtomicInteger(1);

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    int nextEntityId() { return nextEntityId.getAndIncrement(); }

    void tick() {
        time = (time + 1) % 24000;
        entities.values().forEach(StandInEntity::tick);
    }

    /** Adds the entity; a living one other than a player is first offered to CreatureSpawnEvent. */
    public <T extends StandInEntity> T spawn(T entity) {
        if (entity instanceof LivingEntity l && !(entity instanceof Player)) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(l);
            server.callEvent(event);
            if (event.isCancelled()) {
                entity.dead = true;
                return entity;
            }
        }
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    void forget(StandInEntity entity) { entities.remove(entity.getUniqueId()); }

    /** Every entity in the world, oldest first. */
    public List<StandInEntity> getEntities() {
        List<StandInEntity> list = new ArrayList<>(entities.values());
        list.sort(Comparator.comparingInt(StandInEntity::getEntityId));
        return list;
    }

    public StandInPlayer join(String playerName, Location at) { return spawn(new StandInPlayer(this, playerName, at)); }

    BlockData dataAt(int x, int y, int z) {
        BlockData d = blocks.get(List.of(x, y, z));
        return d != null ? d.clone() : new StandInBlockData(y <= GROUND ? Material.GRASS_BLOCK : Material.AIR);
    }

    void setData(int x, int y, int z, BlockData data) { blocks.put(List.of(x, y, z), data.clone()); }

    /** Placed blocks as "MATERIAL at x y z", doors with their state. */
    public List<String> describeBlocks() {
        List<String> out = new ArrayList<>();
        blocks.forEach((pos, d) -> out.add(d + " at " + pos.get(0) + " " + pos.get(1) + " " + pos.get(2)));
        return out;
    }

    @Override public String getName() { return name; }
    @Override public long getTime() { return time; }
    @Override public void setTime(long time) { this.time = Math.floorMod(time, 24000); }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public int getHighestBlockYAt(Location location) {
        // The height never drops below the flat ground at 63 and ignores air placed at or below
        // it, where a real server would report the lower top block.
        int highest = GROUND;
        for (Map.Entry<List<Integer>, BlockData> e : blocks.entrySet()) {
            List<Integer> p = e.getKey();
            if (p.get(0) == location.getBlockX() && p.get(2) == location.getBlockZ()
                    && !e.getValue().getMaterial().isAir()) highest = Math.max(highest, p.get(1));
        }
        return highest;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(switch (type) {
            case VILLAGER -> new StandInVillager(this, location);
            case IRON_GOLEM -> new StandInGolem(this, location);
            case PLAYER, ITEM -> throw new IllegalArgumentException("Cannot spawn " + type);
            default -> new StandInLiving(this, type, location);
        });
    }

    @Override public Entity getEntity(UUID id) { return entities.get(id); }

    @Override
    public Collection<Entity> getNearbyEntities(Location c, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (StandInEntity e : getEntities()) {
            Location l = e.location;
            // Only each entity's position is tested, not its bounding box as on a real server.
            if (Math.abs(l.getX() - c.getX()) <= x && Math.abs(l.getY() - c.getY()) <= y
                    && Math.abs(l.getZ() - c.getZ()) <= z) near.add(e);
        }
        return near;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandInEntity e : getEntities()) if (e instanceof Player p) players.add(p);
        return players;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        server.logger.info("[" + name + "] dropped " + item + " at " + location);
        // The item lands exactly at the given location, without the small random offset a real
        // server adds.
        return spawn(new StandInItem(this, location, item));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // Only logged here; no particles are sent to players, unlike a real server.
        server.logger.info("[" + name + "] particles " + particle + " x" + count + " at " + location);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only logged here; no sound is played to anyone.
        server.logger.info("[" + name + "] sound " + sound + " at " + location);
    }
}
