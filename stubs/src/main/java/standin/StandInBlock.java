// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** A block position; its data lives in the world. */
record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return getBlockData().getMaterial(); }
    @Override public BlockData getBlockData() { return world.dataAt(x, y, z); }
    @Override public void setBlockData(BlockData data) { world.setData(x, y, z, data); }
}
