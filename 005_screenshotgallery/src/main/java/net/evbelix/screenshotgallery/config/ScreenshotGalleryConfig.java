/*
 * Holds the mod's user settings as one JSON-backed object. getInstance loads it lazily. load reads
 * the file with Gson and repairs it with ensureDefaults, or writes a fresh default file when none
 * exists. Callers change the public fields directly and call save to persist them.
 * getScreenshotDirectory turns the configured folder into a usable directory, falling back to one
 * under the game directory.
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
    /**
     * Pretty printing writes one field per line, so the JSON stays readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until getInstance first runs; calling load directly returns a separate object that is
     * not cached here.
     */
    private static ScreenshotGalleryConfig INSTANCE;

    private static File getConfigFile() {
        return Services.getPlatformHelper().getConfigDir().resolve("screenshotgallery.json").toFile();
    }

    /**
     * Gson stores the constant name, so an unknown name in the file reads back as null and
     * ensureDefaults restores MEDIUM.
     */
    public enum GridSize {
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

    public GridSize gridSize = GridSize.MEDIUM;
    public boolean fadeAnimations = true;
    public boolean showMetadata = true;
    public Set<String> favorites = new HashSet<>();
    public String customScreenshotDir = ""; // empty = use default .minecraft/screenshots
    public int buttonOffsetX = 0;
    public int buttonOffsetY = 0;

    /**
     * Keys missing from the file keep their field initializers, but an explicit JSON null
     * overrides them; this restores those and clamps offsets to -100..100, e.g. 250 becomes 100
     * and -300 becomes -100.
     */
    private void ensureDefaults() {
        if (gridSize == null) gridSize = GridSize.MEDIUM;
        if (favorites == null) favorites = new HashSet<>();
        if (customScreenshotDir == null) customScreenshotDir = "";
        buttonOffsetX = Math.max(-100, Math.min(100, buttonOffsetX));
        buttonOffsetY = Math.max(-100, Math.min(100, buttonOffsetY));
    }

    public static ScreenshotGalleryConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    public static ScreenshotGalleryConfig load() {
        File configFile = getConfigFile();
        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                ScreenshotGalleryConfig config = GSON.fromJson(reader, ScreenshotGalleryConfig.class);
                // fromJson returns null for an empty file, which falls through to the default path
                // and overwrites that file with defaults.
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

        // Create default config
        ScreenshotGalleryConfig config = new ScreenshotGalleryConfig();
        // Writing the defaults at once leaves a file on disk for the user to edit.
        config.save();
        return config;
    }

    public void save() {
        try {
            File configFile = getConfigFile();
            // Creates the config folder if needed; any write failure surfaces as an IOException
            // and is only printed, so the settings then live in memory alone.
            configFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of columns based on the current grid size setting.
     */
    public int getColumns() {
        // The field is public and may be set to null after loading, so this guards it as well.
        return gridSize != null ? gridSize.getColumns() : GridSize.MEDIUM.getColumns();
    }

    /**
     * Returns the directory where screenshots are stored.
     * If a custom directory is configured, returns that; otherwise, returns the default.
     */
    public File getScreenshotDirectory(File gameDirectory) {
        // A blank or whitespace-only value means the default folder; the value is trimmed before
        // use.
        if (customScreenshotDir != null && !customScreenshotDir.trim().isEmpty()) {
            File customDir = new File(customScreenshotDir.trim());
            if (!customDir.exists()) {
                // If custom dir doesn't exist, try to create it
                try {
                    // mkdirs returns false if the folder appeared in the meantime, so exists() is
                    // checked too; if creation fails, the default is used.
                    if (customDir.mkdirs() || customDir.exists()) {
                        return customDir;
                    }
                } catch (Exception e) {
                    // Fall through to default
                }
            } else if (customDir.isDirectory() && customDir.canRead()) {
                // An existing path that is a file or is unreadable falls through to the default.
                return customDir;
            }
        }
        // Default: .minecraft/screenshots
        return new File(gameDirectory, "screenshots");
    }

    /**
     * Clamped again because the public field can be set out of range after ensureDefaults ran.
     */
    public int getButtonOffsetX() {
        return Math.max(-100, Math.min(100, buttonOffsetX));
    }

    public int getButtonOffsetY() {
        return Math.max(-100, Math.min(100, buttonOffsetY));
    }
}
