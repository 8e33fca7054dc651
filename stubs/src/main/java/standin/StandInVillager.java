// Stand-in for a Minecraft server (see README): runs VillageAI against the stand-in Bukkit API under stubs/.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

public class StandInVillager extends StandInLiving implements Villager {
    private Profession profession = Profession.NONE;

    StandInVillager(StandInWorld world, Location location) { super(world, EntityType.VILLAGER, location); }

    @Override public Profession getProfession() { return profession; }
    @Override public void setProfession(Profession profession) { this.profession = profession; }

    @Override
    public String toString() { return super.toString() + " " + profession.getKey().getKey(); }
}
