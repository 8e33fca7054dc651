package vn.synozo.villageai.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

import vn.synozo.villageai.VillageAIPlugin;

/**
 * Utility methods for UUID validation, configuration validation,
 * and data integrity checks.
 */
public class VillageValidator {
    
    private static Logger logger() {
        return VillageAIPlugin.getInstance().getLogger();
    }
    
    /**
     * Validate village data loaded from storage.
     * Checks for null top-level entries.
     *
     * @param config FileConfiguration to validate
     * @return ValidationResult with status and details
     */
    public static ValidationResult validateVillageData(FileConfiguration config) {
        // A fresh result is valid until an error is added, so null entries, added only as
        // warnings, never make it invalid.
        ValidationResult result = new ValidationResult();
        
        if (config == null) {
            // Null configuration is the only case here that fails isValid.
            result.addError("Configuration is null");
            return result;
        }
        
        Set<String> keys = config.getKeys(false);
        if (keys.isEmpty()) {
            result.addInfo("No village entries");
            return result;
        }
        
        int valid = 0, invalid = 0;
        for (String key : keys) {
            if (config.get(key) != null) {
                valid++;
            } else {
                result.addWarning("Null entry for key: " + key);
                invalid++;
            }
        }
        
        result.addInfo("Validated: " + valid + " valid, " + invalid + " invalid");
        return result;
    }
    
    /**
     * Check plugin configuration values for unusual ranges.
     *
     * @return ValidationResult with detailed validation results
     */
    public static ValidationResult validatePluginConfig() {
        ValidationResult result = new ValidationResult();
        FileConfiguration config = VillageAIPlugin.getInstance().getConfig();
        
        // Check core settings
        int radiusVal = config.getInt("village.check_radius", 64);
        // Out of range values are only reported; the value in use is not changed or clamped.
        if (radiusVal < 16 || radiusVal > 256) {
            result.addWarning("Unusual check_radius: " + radiusVal);
        }

        // Check defense settings
        int golems = config.getInt("defense.max_golems", 2);
        // Negative counts are flagged as unusual too, not only large ones.
        if (golems < 0 || golems > 20) {
            result.addWarning("Unusual max_golems: " + golems);
        }
        
        return result;
    }
    
    /**
     * Safely parse a UUID string.
     *
     * @param s the string to parse
     * @return UUID or null if not a valid UUID
     */
    public static UUID parseUUID(String s) {
        // Blank or null input returns null without logging; only malformed text is logged.
        if (s == null || s.isBlank()) return null;
        try {
            // Leading and trailing whitespace is trimmed first, so a padded UUID still parses.
            return UUID.fromString(s.trim());
        } catch (IllegalArgumentException e) {
            logger().warning("[VillageAI] Invalid UUID: " + s);
            return null;
        }
    }
    
    /**
     * Result of a validation operation with categorized messages.
     */
    public static class ValidationResult {
        private final List<String> errors = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        private final List<String> info = new ArrayList<>();
        
        public void addError(String e) { errors.add(e); }
        public void addWarning(String w) { warnings.add(w); }
        public void addInfo(String i) { info.add(i); }
        
        /**
         * Appends the other result's messages in order without clearing this one, so merging the
         * same result twice duplicates them.
         */
        public void merge(ValidationResult o) {
            errors.addAll(o.errors); warnings.addAll(o.warnings); info.addAll(o.info);
        }
        
        /**
         * Warnings and info do not affect validity; only errors do.
         */
        public boolean isValid() { return errors.isEmpty(); }
        /**
         * Getters return copies, so callers cannot change the stored lists through them.
         */
        public List<String> getErrors() { return new ArrayList<>(errors); }
        public List<String> getWarnings() { return new ArrayList<>(warnings); }
        public List<String> getInfo() { return new ArrayList<>(info); }
        
        public void logResults() {
            errors.forEach(e -> logger().severe("[VillageAI] ERROR: " + e));
            warnings.forEach(w -> logger().warning("[VillageAI] WARN: " + w));
            info.forEach(i -> logger().info("[VillageAI] INFO: " + i));
        }
    }
}
