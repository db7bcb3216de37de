/*
 * Keeps the gallery's user settings in one shared object backed by a pretty-printed JSON file in
 * the platform config directory. getInstance loads the object once and caches it; load parses the
 * file with Gson, repairs null fields, and writes a default file when none exists or the file
 * parses to nothing. Callers change the public fields directly and then call save to persist them.
 * Each enum pairs a choice with a label and the number behind it, which the getters turn into
 * columns, pixels or milliseconds.
 */
package net.evbelix.screenshotgallery.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.evbelix.screenshotgallery.platform.Services;

public class ScreenshotGalleryConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first getInstance call; load itself never sets it, so calling load directly
     * yields a separate object.
     */
    private static ScreenshotGalleryConfig INSTANCE;

    private static File getConfigFile() {
        return Services.getPlatformHelper().getConfigDir().resolve("screenshotgallery.json").toFile();
    }

    // --- Enums with human-readable labels ---

    public enum GridSize {
        /**
         * Gson stores the constant name, not the label, so renaming a constant leaves old files
         * holding a name that Gson reads back as null, which ensureDefaults then resets.
         */
        MEDIUM("Normal (4 columns)", 4),
        LARGE("Large (3 columns)", 3);

        private final String displayName;
        private final int columns;

        GridSize(String displayName, int columns) {
            this.displayName = displayName;
            this.columns = columns;
        }

        public int getColumns() {
            return columns;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    public enum ThumbnailSize {
        SMALL("Small (160px)", 160),
        MEDIUM("Medium (240px)", 240),
        LARGE("Large (320px)", 320);

        private final String displayName;
        private final int size;

        ThumbnailSize(String displayName, int size) {
            this.displayName = displayName;
            this.size = size;
        }

        public int getSize() {
            return size;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    public enum RefreshSpeed {
        FAST("Fast (1 second)", 1000),
        NORMAL("Normal (2 seconds)", 2000),
        SLOW("Slow (5 seconds)", 5000);

        private final String displayName;
        private final int intervalMs;

        RefreshSpeed(String displayName, int intervalMs) {
            this.displayName = displayName;
            this.intervalMs = intervalMs;
        }

        public int getIntervalMs() {
            return intervalMs;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    // --- Fields ---

    public GridSize gridSize       = GridSize.MEDIUM;
    public ThumbnailSize thumbnailSize = ThumbnailSize.SMALL;
    public boolean autoRefresh     = true;
    public boolean fadeAnimations  = true;
    public boolean showMetadata    = true;
    public RefreshSpeed refreshSpeed = RefreshSpeed.NORMAL;
    /**
     * Favorited entries as strings; a HashSet drops duplicates and keeps no order, so the JSON
     * array order can differ between saves.
     */
    public Set<String> favorites   = new HashSet<>();

    // Replace fields left null by an incomplete config file with their defaults
    private void ensureDefaults() {
        if (gridSize == null)      gridSize      = GridSize.MEDIUM;
        if (thumbnailSize == null) thumbnailSize  = ThumbnailSize.SMALL;
        if (refreshSpeed == null)  refreshSpeed   = RefreshSpeed.NORMAL;
        if (favorites == null)     favorites      = new HashSet<>();
    }

    // --- Singleton ---

    public static ScreenshotGalleryConfig getInstance() {
        if (INSTANCE == null) INSTANCE = load();
        return INSTANCE;
    }

    public static ScreenshotGalleryConfig load() {
        File configFile = getConfigFile();
        // The class has a no-arg constructor, so Gson starts from the field initializers: a key
        // missing from the file keeps its default, while an explicit null needs ensureDefaults.
        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                ScreenshotGalleryConfig config = GSON.fromJson(reader, ScreenshotGalleryConfig.class);
                // An empty file parses to null, which falls through to the code below and
                // overwrites the file with defaults.
                if (config != null) {
                    config.ensureDefaults();
                    return config;
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                // Keep the unreadable file for the user to mend; run on the defaults meanwhile
                return new ScreenshotGalleryConfig();
            }
        }
        ScreenshotGalleryConfig config = new ScreenshotGalleryConfig();
        config.save();
        return config;
    }

    public void save() {
        try {
            File configFile = getConfigFile();
            // Creates the config directory if needed so the first save succeeds; a write failure
            // is only printed, so callers never learn whether the file was written.
            configFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // --- Getters ---

    public int getColumns() {
        // The fields are public and can be set to null after loading, so each getter falls back to
        // the same default ensureDefaults uses, for example 4 columns here.
        return gridSize != null ? gridSize.getColumns() : GridSize.MEDIUM.getColumns();
    }

    public int getThumbnailSize() {
        return thumbnailSize != null ? thumbnailSize.getSize() : ThumbnailSize.SMALL.getSize();
    }

    public int getRefreshIntervalMs() {
        return refreshSpeed != null ? refreshSpeed.getIntervalMs() : RefreshSpeed.NORMAL.getIntervalMs();
    }
}
