/*
 * Stores the gallery settings as pretty-printed JSON in the platform config directory and shares
 * them as one lazily loaded instance. load reads the file and repairs it through ensureDefaults,
 * or writes a fresh default file when none exists; save overwrites the file with the current
 * public fields. Callers change the public fields directly and then call save to keep the change.
 * The remaining methods turn the settings into values the GUI uses: the grid column count, the
 * screenshot folder, and the gallery button's size and position.
 */
package net.evbelix.screenshotgallery.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.evbelix.screenshotgallery.platform.Services;

public class ScreenshotGalleryConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created on the first getInstance call and reused after that; a direct call to load builds a
     * separate object and does not set this field.
     */
    private static ScreenshotGalleryConfig INSTANCE;

    private static java.io.File getConfigFile() {
        return Services.getPlatformHelper()
                .getConfigDir()
                .resolve("screenshotgallery.json")
                .toFile();
    }

    public enum GridSize {
        MEDIUM("Normal (4 columns)", 4),
        LARGE("Large (3 columns)", 3);

        private final String displayName;
        private final int columns;

        GridSize(String displayName, int columns) {
            this.displayName = displayName;
            this.columns = columns;
        }

        public int getColumns() { return columns; }

        @Override
        public String toString() { return displayName; }
    }

    /**
     * Repairs values that a hand-edited file can leave null or out of range after parsing. For
     * example, buttonRow 9 becomes -1 (the top edge) and buttonRowOffset 800 becomes 500.
     */
    private void ensureDefaults() {
        if (gridSize == null) gridSize = GridSize.MEDIUM;
        if (customScreenshotDir == null) customScreenshotDir = "";

        if (buttonRow < -1 || buttonRow > 5) buttonRow = -1;
        if (buttonSide < 0 || buttonSide > 1) buttonSide = 0;
        buttonRowOffset = Math.max(0, Math.min(500, buttonRowOffset));
        buttonOffsetX = Math.max(-2000, Math.min(2000, buttonOffsetX));
        buttonOffsetY = Math.max(-2000, Math.min(2000, buttonOffsetY));
        if (favorites == null) favorites = new java.util.HashSet<>();
    }

    public static ScreenshotGalleryConfig getInstance() {
        if (INSTANCE == null) INSTANCE = load();
        return INSTANCE;
    }

    public static ScreenshotGalleryConfig load() {
        java.io.File configFile = getConfigFile();
        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                ScreenshotGalleryConfig config = GSON.fromJson(reader, ScreenshotGalleryConfig.class);
                // An empty file parses to null and falls through, so it is replaced by a freshly
                // saved default file.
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
            java.io.File configFile = getConfigFile();
            // Creates the config directory if it is missing. A write failure is only printed, and
            // the settings in memory stay as they are.
            configFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getColumns() {
        return gridSize != null ? gridSize.getColumns() : GridSize.MEDIUM.getColumns();
    }

    public java.io.File getScreenshotDirectory(java.io.File gameDirectory) {
        // A blank custom path, or one that does not name an existing readable directory, falls
        // back to the screenshots folder inside the game directory.
        if (customScreenshotDir != null && !customScreenshotDir.trim().isEmpty()) {
            java.io.File customDir = new java.io.File(customScreenshotDir.trim());
            if (customDir.exists() && customDir.isDirectory() && customDir.canRead()) {
                return customDir;
            }
        }
        return new java.io.File(gameDirectory, "screenshots");
    }

    public GridSize gridSize = GridSize.MEDIUM;
    public boolean fadeAnimations = true;
    public boolean showMetadata = true;
    public boolean squareButton = false;
    public String customScreenshotDir = "";

    public int buttonOffsetX = 0;
    public int buttonOffsetY = 0;

    public int buttonRow = -1;
    public int buttonSide = 0;
    public int buttonRowOffset = 0;

    public java.util.Set<String> favorites = new java.util.HashSet<>();

    public int getButtonOffsetX() { return buttonOffsetX; }
    public int getButtonOffsetY() { return buttonOffsetY; }
    /**
     * These widths match the buttons GalleryButtonFactory builds: 20 for the square icon button
     * and 70 for the text button.
     */
    public int getButtonWidth()   { return squareButton ? 20 : 70; }
    public int getButtonHeight()  { return 20; }

    /**
     * Row -1 places the button along the top edge, measured from the left or right screen edge;
     * any other row places it beside the centred 204-wide menu column. With screenWidth 400, width
     * 70 and offset 0: top-left gives 10, top-right gives 320, row-left gives 98 - 70 - 4 = 24,
     * and row-right gives 302 + 4 = 306.
     */
    public int getButtonX(int screenWidth) {
        int bw = getButtonWidth();
        int menuLeft  = screenWidth / 2 - 102;
        int menuRight = screenWidth / 2 + 102;
        if (buttonRow == -1) {
            if (buttonSide == 1) return Math.max(4, screenWidth - bw - 10 - buttonRowOffset);
            return Math.max(4, Math.min(10 + buttonRowOffset, screenWidth - bw - 4));
        } else {
            if (buttonSide == 1) return Math.min(screenWidth - bw - 4, menuRight + 4 + buttonRowOffset);
            return Math.max(4, menuLeft - bw - 4 - buttonRowOffset);
        }
    }

    public int getButtonY(int screenHeight) {
        // Menu rows start a quarter of the way down the screen and step 24 pixels; for height 240,
        // row 2 gives 68 + 48 = 116.
        if (buttonRow == -1) return 10;
        int startY = screenHeight / 4 + 8;
        return startY + buttonRow * 24;
    }
}
