package vn.synozo.villageai;

/**
 * A village's id, such as "village-3"; equal by value, so it can key maps.
 */
public record VillageId(String id) {
    /**
     * Same value as the record accessor id().
     */
    public String getId() { return id; }
}
