package vn.synozo.villageai.economy;

import org.bukkit.Material;

public class PriceCalculator {
    /**
     * Price scales by demand/(supply+1) and is clamped to 1..1000; for example, base 8, demand 10,
     * supply 4 gives 8*2 = 16.
     */
    public int calculatePrice(Material item, int basePrice, int supply, int demand) {
        // Nếu cả supply và demand đều bằng 0, trả về giá gốc
        if (supply == 0 && demand == 0) {
            return basePrice;
        }
        
        // Tính tỷ lệ cung cầu
        double ratio = (double) demand / (supply + 1);
        int finalPrice = (int) (basePrice * ratio);
        return Math.max(1, Math.min(1000, finalPrice));
    }
    
    // Tính giá gốc dựa trên loại item (giá trị thật dựa trên độ hiếm/giá trị)
    public int getBasePrice(Material material) {
        return switch (material) {
            // Nguyên liệu cơ bản - rẻ
            case STONE, COBBLESTONE, OAK_PLANKS, DIRT -> 1;
            case WHEAT, CARROT, POTATO -> 2;
            case OAK_LOG, BIRCH_LOG -> 3;
            
            // Khoáng sản cơ bản
            case IRON_INGOT, COAL, COPPER_INGOT -> 8;
            case GOLD_INGOT, REDSTONE -> 16;
            case DIAMOND -> 64;
            case EMERALD, NETHERITE_INGOT -> 128;
            case ANCIENT_DEBRIS -> 256;
            
            // Vật phẩm đặc biệt
            case ENCHANTED_BOOK -> 32;
            
            // Thức ăn
            case BREAD -> 3;
            case COOKED_BEEF, COOKED_PORKCHOP -> 4;
            case GOLDEN_CARROT -> 12;
            
            // Vũ khí/Công cụ
            case IRON_SWORD, IRON_PICKAXE -> 24;
            case DIAMOND_SWORD, DIAMOND_PICKAXE -> 192;
            
            default -> 4; // Giá trị mặc định
        };
    }

    // Method helper để tính giá mua (thấp hơn)
    public int calculateBuyPrice(Material item, int supply, int demand) {
        int basePrice = getBasePrice(item);
        // Truncation would give 0 for a clamped price of 1 times 0.8, so the price stays at least 1.
        return Math.max(1, (int) (calculatePrice(item, basePrice, supply, demand) * 0.8));  // Mua thấp hơn 20%
    }

    // Method helper để tính giá bán (cao hơn)
    public int calculateSellPrice(Material item, int supply, int demand) {
        int basePrice = getBasePrice(item);
        // For example, a price of 16 times 1.2 is 19.2, which truncates to 19; the result can
        // exceed the 1000 clamp, up to 1200.
        return (int) (calculatePrice(item, basePrice, supply, demand) * 1.2);  // Bán cao hơn 20%
    }
}
