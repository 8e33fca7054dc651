package vn.synozo.villageai.economy;

import java.util.UUID;

/**
 * A villager's first and last name and its profession; the villager's UUID keys it in
 * VillagerNameManager.
 */
public class VillagerName {
    private final String firstName;
    private final String lastName;
    private final String profession;

    /** Gives the villager a random name. */
    public VillagerName(UUID villagerId, String profession) {
        // The generated name must contain a space: the first word becomes the first name, the rest
        // the last name.
        this(villagerId, VillagerNameManager.generateRandomName().split(" ", 2), profession);
    }

    private VillagerName(UUID villagerId, String[] name, String profession) {
        this(villagerId, name[0], name[1], profession);
    }

    public VillagerName(UUID villagerId, String firstName, String lastName, String profession) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.profession = profession;
    }

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getProfession() { return profession; }
    /**
     * "First Last", the form compared with the villager's custom name.
     */
    public String getDisplayName() { return firstName + " " + lastName; }
}
