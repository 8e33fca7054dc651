package vn.synozo.villageai.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Provides sync and async file I/O operations for village data.
 *
 * Features:
 * - Asynchronous saves and loads
 * - Writes through a temp file
 * - Backup of the previous data file and cleanup of old backups
 * - Error handling and logging
 */
public class AsyncVillageStorage {

    private final JavaPlugin plugin;
    private final Logger logger;
    private final File dataFolder;

    public AsyncVillageStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.dataFolder = plugin.getDataFolder();
    }

    /**
     * Save village data synchronously (blocking).
     *
     * @param villagesConfig YamlConfiguration containing all village data
     * @return true if save was successful
     */
    public boolean saveVillagesSync(FileConfiguration villagesConfig) {
        // Write order: back up the current file, write a temp file, then move it over the
        // original, so a failed write leaves the existing file in place.
        try {
            File dataFile = new File(dataFolder, "villages.yml");
            File backupFile = new File(dataFolder, "villages-backup.yml");
            File tempFile = new File(dataFolder, "villages-temp.yml");

            // Step 1: Create backup of existing file if it exists
            if (dataFile.exists()) {
                // Overwrites the single fixed backup name each save, so only one backup from this
                // path ever exists.
                Files.copy(dataFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Step 2: Save to temp file
            villagesConfig.save(tempFile);

            // Step 3: Replace original with temp file
            Files.move(tempFile.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            logger.info("Villages saved synchronously");
            return true;
        } catch (IOException e) {
            logger.severe("Failed to save villages synchronously: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Save village data asynchronously using CompletableFuture.
     * Does not block the calling thread.
     *
     * @param villagesConfig YamlConfiguration containing all village data
     * @return CompletableFuture that completes with true if successful
     */
    public CompletableFuture<Boolean> saveVillagesAsync(FileConfiguration villagesConfig) {
        // Runs on the common ForkJoin pool, not the server scheduler; the caller should pass a
        // configuration that is not being edited while it is saved. Both save methods share the
        // same temp file, so overlapping saves can collide.
        return CompletableFuture.supplyAsync(() -> {
            try {
                File dataFile = new File(dataFolder, "villages.yml");
                File backupFile = new File(dataFolder, "villages-backup.yml");
                File tempFile = new File(dataFolder, "villages-temp.yml");

                // Step 1: Create backup of existing file if it exists
                if (dataFile.exists()) {
                    Files.copy(dataFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                // Step 2: Save to temp file
                villagesConfig.save(tempFile);

                // Step 3: Replace original with temp file
                Files.move(tempFile.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                logger.info("Villages saved successfully");
                return true;
            } catch (IOException e) {
                logger.severe("Failed to save villages: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }).whenComplete((success, throwable) -> {
            if (throwable != null) {
                logger.severe("Async save failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Load village data from file asynchronously.
     *
     * @return CompletableFuture that completes with the loaded configuration, or null if file not found or empty
     */
    public CompletableFuture<FileConfiguration> loadVillagesAsync() {
        // Callers must handle a null result, which stands for a missing file, an empty file or a
        // failed load alike.
        return CompletableFuture.supplyAsync(() -> {
            try {
                File dataFile = new File(dataFolder, "villages.yml");

                if (!dataFile.exists()) {
                    logger.info("No village data found - starting fresh");
                    return null;
                }

                // loadConfiguration logs parse problems itself and returns an empty configuration,
                // which the empty check below then reports as no data.
                FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);

                // Treat an empty file as no data
                if (config.getKeys(false).isEmpty()) {
                    logger.info("Village data file is empty - starting fresh");
                    return null;
                }

                logger.info("Villages loaded successfully");
                return config;
            } catch (Exception e) {
                logger.severe("Failed to load villages: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }).whenComplete((config, throwable) -> {
            if (throwable != null) {
                logger.severe("Async load failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Validate village data for corruption.
     * Checks that no top-level village entry is null.
     *
     * @param config YamlConfiguration to validate
     * @return true if data is valid, false if corruption detected
     */
    public boolean validateVillageData(FileConfiguration config) {
        if (config == null) {
            logger.warning("Cannot validate null configuration");
            return false;
        }

        // An empty configuration counts as valid, unlike a null one.
        if (config.getKeys(false).isEmpty()) {
            logger.info("No village entries to validate");
            return true;
        }

        int validVillages = 0;
        int invalidVillages = 0;

        for (String key : config.getKeys(false)) {
            if (config.get(key) != null) {
                validVillages++;
            } else {
                logger.warning("Null entry for key: " + key);
                invalidVillages++;
            }
        }

        logger.info("Validation complete: " + validVillages + " valid, " + invalidVillages + " invalid villages");

        // True only when no top-level key mapped to null; nested content is not inspected.
        return invalidVillages == 0;
    }

    /**
     * Clean up old backup files, keeping only the maxBackups most recent.
     */
    public void cleanupOldBackups(int maxBackups) {
        // Runs on a Bukkit async task, so it must not touch world or player state.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Matches any name starting with villages-backup and ending in .yml, including the
                // fixed backup file written by the save methods.
                File[] backupFiles = dataFolder.listFiles((dir, name) -> 
                    name.startsWith("villages-backup") && name.endsWith(".yml"));

                // listFiles returns null if the folder is missing or unreadable. A maxBackups of
                // zero or below deletes every match.
                if (backupFiles == null || backupFiles.length <= maxBackups) {
                    return; // No cleanup needed
                }

                // Sort by modification time (oldest first)
                Arrays.sort(backupFiles, Comparator.comparingLong(File::lastModified));

                // Delete oldest backups
                int toDelete = backupFiles.length - maxBackups;
                int deleted = 0;
                for (int i = 0; i < toDelete; i++) {
                    // A failed delete is not retried; it is just left out of the logged count.
                    if (backupFiles[i].delete()) {
                        deleted++;
                    }
                }

                if (deleted > 0) {
                    logger.info("Cleaned up " + deleted + " old backup files");
                }
            } catch (Exception e) {
                logger.warning("Failed to cleanup backup files: " + e.getMessage());
            }
        });
    }

    /**
     * Get the size of the village data file, or 0 if it does not exist.
     */
    public CompletableFuture<Long> getFileSizeAsync() {
        return CompletableFuture.supplyAsync(() -> {
            File dataFile = new File(dataFolder, "villages.yml");
            // Missing file reports 0, the same as an existing empty file.
            return dataFile.exists() ? dataFile.length() : 0L;
        });
    }

    /**
     * Check that the data file exists and is readable.
     */
    public CompletableFuture<Boolean> checkDataFileAsync() {
        return CompletableFuture.supplyAsync(() -> {
            File dataFile = new File(dataFolder, "villages.yml");
            return dataFile.exists() && dataFile.canRead();
        });
    }
}
