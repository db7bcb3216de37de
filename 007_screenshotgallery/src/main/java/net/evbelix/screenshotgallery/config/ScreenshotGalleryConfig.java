/*
 * Holds the gallery settings, loaded once from screenshotgallery.json in the loader's config
 * directory and shared through getInstance. load parses the file with Gson and swaps null enum
 * settings for defaults. When the file is absent or parses to nothing, load writes a fresh default
 * file. A read or parse error yields defaults and leaves the file untouched. save writes the
 * public settings back as pretty-printed JSON, and each enum pairs a display label with the number
 * its getter returns.
 */
package net.evbelix.screenshotgallery.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.fabricmc.loader.api.FabricLoader;

public class ScreenshotGalleryConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("screenshotgallery.json").toFile();

    /**
     * toString supplies the label shown to users, but Gson stores the constant name, so a renamed
     * constant loads from older files as null.
     */
    public enum GridSize {
        SMALL("Small (3 columns)", 3);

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
        SMALL("Small (120px)", 90);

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

    // Settings
    public GridSize gridSize = GridSize.SMALL;
    public ThumbnailSize thumbnailSize = ThumbnailSize.SMALL;
    /**
     * Keys missing from the file keep these initial values, because Gson builds the object through
     * the no-arg constructor before filling in the keys it finds.
     */
    public boolean autoRefresh = true;
    public boolean fadeAnimations = true;
    public RefreshSpeed refreshSpeed = RefreshSpeed.NORMAL;

    // Replace null settings read from JSON with defaults
    private void ensureDefaults() {
        // An explicit null or an unknown enum name in the JSON leaves these fields null; the
        // booleans are primitives and cannot be null.
        if (gridSize == null) gridSize = GridSize.SMALL;
        if (thumbnailSize == null) thumbnailSize = ThumbnailSize.SMALL;
        if (refreshSpeed == null) refreshSpeed = RefreshSpeed.NORMAL;
    }

    // Singleton instance
    private static ScreenshotGalleryConfig INSTANCE;

    public static ScreenshotGalleryConfig getInstance() {
        // Only the first call loads, and it may write the file; later calls return the same
        // object, while calling load() directly builds a separate copy.
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    public static ScreenshotGalleryConfig load() {
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                ScreenshotGalleryConfig config = GSON.fromJson(reader, ScreenshotGalleryConfig.class);
                // An empty file parses to null and falls through to the path below, which
                // overwrites it with defaults.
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
            // Creates the config directory if it is missing; a failure here or while writing is
            // only printed, so callers cannot tell that the save failed.
            CONFIG_FILE.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getColumns() {
        // Covers a field set to null after loading; for example, SMALL gives 3 columns.
        return gridSize != null ? gridSize.getColumns() : GridSize.SMALL.getColumns();
    }

    public int getThumbnailSize() {
        return thumbnailSize != null ? thumbnailSize.getSize() : ThumbnailSize.SMALL.getSize();
    }

    public int getRefreshIntervalMs() {
        // NORMAL yields 2000 ms, which is also the fallback when the field is null.
        return refreshSpeed != null ? refreshSpeed.getIntervalMs() : RefreshSpeed.NORMAL.getIntervalMs();
    }
}
