// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;

public class StandInGolem extends StandInLiving implements IronGolem {
    private boolean playerCreated;

    StandInGolem(StandInWorld world, Location location) { super(world, EntityType.IRON_GOLEM, location); }

    @Override public boolean isPlayerCreated() { return playerCreated; }
    @Override public void setPlayerCreated(boolean playerCreated) { this.playerCreated = playerCreated; }
}
