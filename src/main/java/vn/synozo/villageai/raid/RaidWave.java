/*
 * Holds one raid wave's mob type list and spawn count, with a factory for the fixed progression.
 * Waves 1 to 4 grow from 3 to 5 mobs, and any other number, including wave 5 and beyond, gets 6
 * mobs drawn from ravager, evoker and witch.
 */
package vn.synozo.villageai.raid;

import java.util.List;

import org.bukkit.entity.EntityType;

/**
 * Defines a single raid wave — composition and scale.
 */
public class RaidWave {

    private final int              waveNumber;
    private final List<EntityType> mobs;
    private final int              count;

    public RaidWave(int waveNumber, List<EntityType> mobs, int count) {
        this.waveNumber = waveNumber;
        this.mobs       = mobs;
        this.count      = count;
    }

    public int getWaveNumber()       { return waveNumber; }
    public List<EntityType> getMobs(){ return mobs; }
    public int getCount()            { return count; }

    /**
     * Build the default wave for the given wave number.
     * Later waves are larger and contain stronger mobs.
     */
    public static RaidWave forWave(int wave) {
        // The spawner cycles the list by index modulo its size, so wave 1's two pillager entries
        // still yield three pillagers; the count, not the list length, sets how many spawn.
        return switch (wave) {
            case 1  -> new RaidWave(1, List.of(EntityType.PILLAGER, EntityType.PILLAGER), 3);
            case 2  -> new RaidWave(2, List.of(EntityType.PILLAGER, EntityType.VINDICATOR), 4);
            case 3  -> new RaidWave(3, List.of(EntityType.PILLAGER, EntityType.VINDICATOR, EntityType.EVOKER), 5);
            case 4  -> new RaidWave(4, List.of(EntityType.RAVAGER, EntityType.PILLAGER, EntityType.EVOKER), 5);
            default -> new RaidWave(wave, List.of(EntityType.RAVAGER, EntityType.EVOKER, EntityType.WITCH), 6);
        };
    }
}
