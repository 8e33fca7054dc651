/*
 * Keeps one VillagerName per villager UUID in a concurrent map. Each record is created lazily with
 * a profession label on first lookup, and can be replaced or removed by id. updateVillagerNameTag
 * uses the same lookup and writes the display name onto the entity only when it has none.
 * getStatistics tallies professions, first names and last names across the stored records. Static
 * helpers build a new empty manager and pick a random full name.
 */
package vn.synozo.villageai.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Villager;

/**
 * Quản lý tên của villagers trong village
 * Tạo tên ngẫu nhiên cho villagers
 */
public class VillagerNameManager {

  private final ConcurrentHashMap<UUID, VillagerName> villagerNames;

  public VillagerNameManager() {
    this.villagerNames = new ConcurrentHashMap<>();
  }

  /**
   * Lấy hoặc tạo tên cho villager
   */
  public VillagerName getVillagerName(UUID villagerId, String profession) {
    // computeIfAbsent makes creation atomic, so concurrent first lookups share one record. The
    // profession is used only at creation, so a later job change doesn't update a stored name.
    return villagerNames.computeIfAbsent(villagerId, id -> new VillagerName(id, profession));
  }

  /**
   * Lấy tên của villager (Bukkit Villager)
   */
  public VillagerName getVillagerName(Villager villager) {
    // The label only matters if this call creates the record.
    String profession = getProfessionName(villager.getProfession());
    return getVillagerName(villager.getUniqueId(), profession);
  }

  /**
   * Thiết lập tên cho villager
   */
  public void setVillagerName(UUID villagerId, String firstName, String lastName, String profession) {
    // Overwrites any existing record, unlike getVillagerName, which keeps the first one.
    VillagerName name = new VillagerName(villagerId, firstName, lastName, profession);
    villagerNames.put(villagerId, name);
  }

  /**
   * Xóa tên của villager
   */
  public void removeVillagerName(UUID villagerId) {
    villagerNames.remove(villagerId);
  }

  /**
   * Lấy tất cả tên villager
   */
  public ConcurrentHashMap<UUID, VillagerName> getAllVillagerNames() {
    // Copy of the map: adding or removing entries in it doesn't affect this manager, though the
    // VillagerName objects are shared.
    return new ConcurrentHashMap<>(villagerNames);
  }

  /**
   * Lấy số lượng villager có tên
   */
  public int getVillagerCount() {
    return villagerNames.size();
  }

  /**
   * Xóa tất cả tên (khi village bị xóa)
   */
  public void clearAllNames() {
    villagerNames.clear();
  }

  /**
   * Chuyển đổi Villager.Profession sang tên nghề nghiệp
   */
  private String getProfessionName(Villager.Profession profession) {
    // Null gives "Unknown" and known keys map to fixed labels. Any other key has its first letter
    // uppercased, e.g. "abc" becomes "Abc".
    if (profession == null) {
      return "Unknown";
    }

    String professionKey = profession.getKey().getKey();
    return switch (professionKey) {
      case "none" -> "Unemployed";
      case "farmer" -> "Farmer";
      case "librarian" -> "Librarian";
      case "cleric" -> "Cleric";
      case "armorer" -> "Armorer";
      case "weaponsmith" -> "Weaponsmith";
      case "toolsmith" -> "Toolsmith";
      case "butcher" -> "Butcher";
      case "leatherworker" -> "Leatherworker";
      case "fletcher" -> "Fletcher";
      case "shepherd" -> "Shepherd";
      case "fisherman" -> "Fisherman";
      case "cartographer" -> "Cartographer";
      case "mason" -> "Mason";
      case "nitwit" -> "Nitwit";
      default -> professionKey.substring(0, 1).toUpperCase() + professionKey.substring(1);
    };
  }

  /**
   * Trả về một VillagerNameManager mới cho village
   */
  public static VillagerNameManager forVillage(UUID villageId) {
    // Each call returns a new, empty manager with no state shared with other instances.
    return new VillagerNameManager();
  }

  /**
   * Tạo tên ngẫu nhiên cho villager
   */
  public static String generateRandomName() {
    // First and last names are picked independently from six each (36 combinations) with a fresh
    // Random; the result is not stored in any manager.
    String[] firstNames = {"John", "Mary", "James", "Jennifer", "Robert", "Linda"};
    String[] lastNames = {"Smith", "Johnson", "Williams", "Brown", "Jones", "Garcia"};
    Random random = new Random();

    String firstName = firstNames[random.nextInt(firstNames.length)];
    String lastName = lastNames[random.nextInt(lastNames.length)];

    return firstName + " " + lastName;
  }

  /**
   * Cập nhật nametag của villager
   */
  public void updateVillagerNameTag(Villager villager) {
    VillagerName name = getVillagerName(villager);

    // A villager that already has a custom name keeps it; the lookup above still creates a stored
    // record if none existed.
    if (name != null && villager.getCustomName() == null) {
      villager.setCustomName(name.getDisplayName());
      villager.setCustomNameVisible(false); // Ẩn nhưng giữ trong code
    }
  }

  /**
   * Thống kê villager
   */
  public VillagerNameStats getStatistics() {
    Map<String, Integer> professionCounts = new HashMap<>();
    Map<String, Integer> firstNameCounts = new HashMap<>();
    Map<String, Integer> lastNameCounts = new HashMap<>();

    // Counts start at 1 per new key; e.g. two Farmers and one Mason give {Farmer=2, Mason=1}.
    for (VillagerName name : villagerNames.values()) {
      professionCounts.merge(name.getProfession(), 1, Integer::sum);
      firstNameCounts.merge(name.getFirstName(), 1, Integer::sum);
      lastNameCounts.merge(name.getLastName(), 1, Integer::sum);
    }

    // New maps are built on each call, so the returned stats don't follow later changes to the
    // manager.
    return new VillagerNameStats(villagerNames.size(), professionCounts, firstNameCounts, lastNameCounts);
  }

  /**
   * Thống kê villager
   */
  public static class VillagerNameStats {
    private final int totalVillagers;
    private final Map<String, Integer> professionCounts;
    private final Map<String, Integer> firstNameCounts;
    private final Map<String, Integer> lastNameCounts;

    public VillagerNameStats(int totalVillagers, Map<String, Integer> professionCounts,
                             Map<String, Integer> firstNameCounts, Map<String, Integer> lastNameCounts) {
      this.totalVillagers = totalVillagers;
      this.professionCounts = professionCounts;
      this.firstNameCounts = firstNameCounts;
      this.lastNameCounts = lastNameCounts;
    }

    public int getTotalVillagers() {
      return totalVillagers;
    }

    public Map<String, Integer> getProfessionCounts() {
      return professionCounts;
    }

    public Map<String, Integer> getFirstNameCounts() {
      return firstNameCounts;
    }

    public Map<String, Integer> getLastNameCounts() {
      return lastNameCounts;
    }

    @Override
    public String toString() {
      // Prints only the total and profession counts; name tallies are left out.
      return String.format("VillagerNameStats{total=%d, professions=%s}",
        totalVillagers, professionCounts);
    }
  }
}
