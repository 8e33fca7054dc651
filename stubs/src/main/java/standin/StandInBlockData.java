// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;

/** Block data: its material, and for doors whether they are open. */
public class StandInBlockData implements BlockData {
    private final Material material;

    public StandInBlockData(Material material) { this.material = material; }

    @Override public Material getMaterial() { return material; }

    @Override
    public StandInBlockData clone() {
        try { return (StandInBlockData) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public String toString() { return material.name(); }

    public static class OfDoor extends StandInBlockData implements Door {
        private boolean open;

        public OfDoor(Material material, boolean open) { super(material); this.open = open; }

        @Override public boolean isOpen() { return open; }
        @Override public void setOpen(boolean open) { this.open = open; }
        @Override public OfDoor clone() { return (OfDoor) super.clone(); }
        @Override public String toString() { return super.toString() + (open ? " (open)" : " (closed)"); }
    }
}
