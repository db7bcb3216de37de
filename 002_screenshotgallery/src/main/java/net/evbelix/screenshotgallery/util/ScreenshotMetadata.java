/*
 * Captures position, biome, dimension, world name, time and seed when a screenshot is taken, and
 * stores them as pretty-printed JSON in a sidecar file under screenshots named after the image.
 * Save, read, rename and delete keep the sidecar and an in-memory cache, keyed by image file name,
 * in step. The cache is a LinkedHashMap in access order, so it drops the least recently used entry
 * once it holds more than 100. Formatting helpers turn the stored values into short display
 * strings.
 */
package net.evbelix.screenshotgallery.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_5321;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotMetadata {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotMetadata.class);

    private static final int MAX_CACHE_SIZE = 100;
    /**
     * With access order set to true, each get also moves the entry to the end, so
     * removeEldestEntry evicts the least recently read or written entry when the size reaches 101.
     */
    private static final Map<String, ScreenshotMetadata> CACHE = new LinkedHashMap<>(MAX_CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ScreenshotMetadata> eldest) {
            return size() > MAX_CACHE_SIZE;
        }
    };
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Gson writes and reads these fields by name, so renaming one changes the JSON keys, and older
     * sidecars would then load it as 0 or null.
     */
    public final double x;
    public final double y;
    public final double z;
    public final String biome;
    public final String dimension;
    public final String worldName;
    public final long timestamp;
    public final long seed;

    public ScreenshotMetadata(double x, double y, double z, String biome, String dimension, String worldName, long timestamp, long seed) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.biome = biome;
        this.dimension = dimension;
        this.worldName = worldName;
        this.timestamp = timestamp;
        this.seed = seed;
    }

    public static ScreenshotMetadata createCurrent() {
        class_310 mc = class_310.method_1551();
        // It returns null when field_1724 or its method_73183() is null, and the hook then saves
        // nothing.
        if (mc.field_1724 == null) return null;

        class_2338 pos = mc.field_1724.method_24515();
        if (mc.field_1724.method_73183() == null) return null;
        String dimensionId = mc.field_1724.method_73183().method_27983().method_29177().toString();
        Optional<class_5321<class_1959>> biomeKey = mc.field_1724.method_73183().method_23753(pos).method_40230();
        // A biome with no key is stored as "unknown", which shortBiome later turns into null.
        String biomeId = biomeKey.map(key -> key.method_29177().toString()).orElse("unknown");

        // These defaults stay unless method_1496() is true and method_1576() is non-null, and any
        // exception while reading the seed leaves it at 0.
        String worldName = "Multiplayer";
        long seed = 0L;
        if (mc.method_1496() && mc.method_1576() != null) {
            worldName = mc.method_1576().method_27728().method_150();
            try {
                seed = mc.method_1576().method_30002().method_8412();
            } catch (Exception ignored) {}
        }

        // The timestamp is the wall clock at capture, not the image file's time.
        return new ScreenshotMetadata(
                mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(),
                biomeId, dimensionId, worldName,
                System.currentTimeMillis(), seed
        );
    }

    public static void saveMetadata(File gameDir, String fileName, ScreenshotMetadata meta) {
        try {
            File sidecar = getSidecarFile(gameDir, fileName);
            File parent = sidecar.getParentFile();
            if (parent != null) parent.mkdirs();

            Files.writeString(sidecar.toPath(), GSON.toJson(meta));
            // The cache is only updated after the write succeeds, so a failed save leaves no
            // cached entry.
            CACHE.put(fileName, meta);
        } catch (IOException e) {
            LOGGER.error("Failed to save metadata for {}", fileName, e);
        }
    }

    public static ScreenshotMetadata getMetadata(File gameDir, String fileName) {
        if (CACHE.containsKey(fileName)) return CACHE.get(fileName);

        File sidecar = getSidecarFile(gameDir, fileName);
        // A missing sidecar returns null without caching, so a later save is still picked up.
        if (!sidecar.exists()) return null;

        try {
            String json = Files.readString(sidecar.toPath());
            ScreenshotMetadata meta = GSON.fromJson(json, ScreenshotMetadata.class);
            CACHE.put(fileName, meta);
            return meta;
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to read metadata for {}", fileName, e);
            return null;
        }
    }

    public static void renameMetadata(File gameDir, String oldFileName, String newFileName) {
        File oldSidecar = getSidecarFile(gameDir, oldFileName);
        if (oldSidecar.exists()) {
            File newSidecar = getSidecarFile(gameDir, newFileName);
            // If the file rename fails, nothing is logged and any cache entry stays under the old
            // name.
            if (oldSidecar.renameTo(newSidecar)) {
                ScreenshotMetadata meta = CACHE.remove(oldFileName);
                if (meta != null) CACHE.put(newFileName, meta);
                LOGGER.info("Renamed metadata from {} to {}", oldFileName, newFileName);
            }
        }
    }

    public static void deleteMetadata(File gameDir, String fileName) {
        File sidecar = getSidecarFile(gameDir, fileName);
        if (sidecar.exists()) {
            try {
                Files.deleteIfExists(sidecar.toPath());
                LOGGER.info("Deleted metadata for {}", fileName);
            } catch (IOException e) {
                LOGGER.error("Failed to delete metadata for {}", fileName, e);
            }
        }
        // The cache entry is removed even when there was no sidecar or its deletion failed.
        CACHE.remove(fileName);
    }

    private static File getSidecarFile(File gameDir, String fileName) {
        // For example, shot.png maps to screenshots/shot.meta.json. Only a lowercase .png is
        // stripped, so shot.PNG maps to shot.PNG.meta.json.
        String base = fileName.endsWith(".png") ? fileName.substring(0, fileName.length() - 4) : fileName;
        return new File(gameDir, "screenshots/" + base + ".meta.json");
    }

    public String formatCoords() {
        // Each value is shown to one decimal place, so 12.345 becomes 12.3, and the default locale
        // decides the decimal separator.
        return String.format("Pos: %.1f, %.1f, %.1f", x, y, z);
    }

    public String shortBiome() {
        if (biome == null || biome.equals("unknown")) return null;
        String[] parts = biome.split(":");
        // Returns the part after the first colon, so "ns:plains" gives "plains". A value with no
        // colon is returned whole.
        return parts.length > 1 ? parts[1] : biome;
    }

    public String shortDimension() {
        // A null dimension gives "Unknown", whereas shortBiome gives null for a missing biome.
        if (dimension == null) return "Unknown";
        String[] parts = dimension.split(":");
        return parts.length > 1 ? parts[1] : dimension;
    }
}
