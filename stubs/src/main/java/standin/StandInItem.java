// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item stack lying on the ground. */
public class StandInItem extends StandInEntity implements Item {
    private final ItemStack stack;

    StandInItem(StandInWorld world, Location location, ItemStack stack) {
        super(world, EntityType.ITEM, location);
        this.stack = stack;
    }

    @Override public ItemStack getItemStack() { return stack; }

    @Override public String toString() { return super.toString() + " " + stack; }
}
