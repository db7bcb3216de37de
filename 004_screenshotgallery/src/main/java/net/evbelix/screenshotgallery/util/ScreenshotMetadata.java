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

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata stored per-screenshot in a sidecar JSON file.
 *
 * The data is retrieved by reading world coordinates, biome,
 * dimension, and world name when the screenshot key is pressed.
 *
 * The sidecar file is named: screenshotName.png → screenshotName.meta.json
 * and lives next to the screenshot in the screenshots/ folder.
 */
public class ScreenshotMetadata {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotMetadata.class);

    /* LRU cache of loaded metadata, capped at MAX_CACHE_SIZE entries */
    private static final int MAX_CACHE_SIZE = 100;
    /**
     * Access order means get() also refreshes an entry. Once a put makes 101 entries, the least
     * recently used one is dropped.
     */
    private static final Map<String, ScreenshotMetadata> CACHE = new LinkedHashMap<>(MAX_CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ScreenshotMetadata> eldest) {
            return size() > MAX_CACHE_SIZE;
        }
    };

    /**
     * Gson maps the public fields by name. Renaming a field changes the JSON key, and older
     * sidecars then load that field as 0 or null.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public final double x;
    public final double y;
    public final double z;

    /** Biome registry key, e.g. "minecraft:deep_dark" */
    public final String biome;

    /** Dimension registry key, e.g. "minecraft:overworld" */
    public final String dimension;

    /** Human-readable world/server name */
    public final String worldName;

    /** ms since epoch when the screenshot was taken */
    public final long timestamp;

    /** World seed (singleplayer only, 0 if unavailable) */
    public final long seed;

    public ScreenshotMetadata(double x, double y, double z,
                              String biome, String dimension, String worldName,
                              long timestamp, long seed) {
        this.x = x; this.y = y; this.z = z;
        this.biome = biome;
        this.dimension = dimension;
        this.worldName = worldName;
        this.timestamp = timestamp;
        this.seed = seed;
    }


    /**
     * Captures current world state. Must be called on the render/game thread.
     * Returns null if the player or level is not available.
     */
    public static ScreenshotMetadata createCurrent() {
        Minecraft mc = Minecraft.getInstance();
        // Also runs from the screenshot hook, so a missing player must yield null rather than
        // throw.
        if (mc.player == null) return null;

        BlockPos pos = mc.player.blockPosition();
        if (mc.player.level() == null) return null;

        // Dimension
        String dimensionId = mc.player.level().dimension().identifier().toString();

        // Biome
        Optional<ResourceKey<Biome>> biomeKey = mc.player.level().getBiome(pos).unwrapKey();
        // "unknown" is a sentinel; shortBiome treats it as no biome.
        String biomeId = biomeKey.map(k -> k.identifier().toString()).orElse("unknown");
        // World name and seed
        String worldName = "Multiplayer";
        long seed = 0L;

        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            worldName = mc.getSingleplayerServer().getWorldData().getLevelName();
            try {
                // Any failure while reading the seed leaves it at 0.
                seed = mc.getSingleplayerServer().overworld().getSeed();
            } catch (Exception ignored) {}
        }

        // The timestamp marks the key press, not the moment the PNG is written.
        return new ScreenshotMetadata(
            mc.player.getX(), mc.player.getY(), mc.player.getZ(),
            biomeId, dimensionId, worldName,
            System.currentTimeMillis(),
            seed
        );
    }


    /**
     * Saves metadata for a screenshot.
     *
     * @param gameDir        the .minecraft directory
     * @param screenshotName the PNG filename
     * @param meta           the metadata to save
     */
    public static void saveMetadata(File gameDir, String screenshotName, ScreenshotMetadata meta) {
        try {
            File sidecar = getSidecarFile(gameDir, screenshotName);
            // Ensure parent directory exists
            File parent = sidecar.getParentFile();
            if (parent != null) parent.mkdirs();

            Files.writeString(sidecar.toPath(), GSON.toJson(meta));
            CACHE.put(screenshotName, meta);
        } catch (IOException e) {
            LOGGER.error("Failed to save metadata for {}", screenshotName, e);
        }
    }

    /**
     * Loads metadata for a screenshot. Returns null if not found or unreadable.
     */
    public static ScreenshotMetadata getMetadata(File gameDir, String screenshotName) {
        if (CACHE.containsKey(screenshotName)) {
            return CACHE.get(screenshotName);
        }

        File sidecar = getSidecarFile(gameDir, screenshotName);
        // A missing sidecar is not cached, so the next call checks the disk again.
        if (!sidecar.exists()) return null;

        try {
            String json = Files.readString(sidecar.toPath());
            ScreenshotMetadata meta = GSON.fromJson(json, ScreenshotMetadata.class);
            CACHE.put(screenshotName, meta);
            return meta;
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to read metadata for {}", screenshotName, e);
            return null;
        }
    }

    /**
     * Moves the sidecar when the screenshot is renamed.
     */
    public static void renameMetadata(File gameDir, String oldScreenshotName, String newScreenshotName) {
        File oldSidecar = getSidecarFile(gameDir, oldScreenshotName);
        if (!oldSidecar.exists()) return;

        File newSidecar = getSidecarFile(gameDir, newScreenshotName);
        if (oldSidecar.renameTo(newSidecar)) {
            ScreenshotMetadata meta = CACHE.remove(oldScreenshotName);
            if (meta != null) CACHE.put(newScreenshotName, meta);
            LOGGER.info("Renamed metadata from {} to {}", oldScreenshotName, newScreenshotName);
        }
    }

    /**
     * Deletes the sidecar when the screenshot is deleted.
     */
    public static void deleteMetadata(File gameDir, String screenshotName) {
        File sidecar = getSidecarFile(gameDir, screenshotName);
        if (sidecar.exists()) {
            try {
                Files.deleteIfExists(sidecar.toPath());
                LOGGER.info("Deleted metadata for {}", screenshotName);
            } catch (IOException e) {
                LOGGER.error("Failed to delete metadata for {}", screenshotName, e);
            }
        }
        // The cache entry is dropped even when deleting the file failed.
        CACHE.remove(screenshotName);
    }


    /**
     * "shot.png" maps to screenshots/shot.meta.json. The match is case-sensitive, so "shot.PNG"
     * maps to "shot.PNG.meta.json".
     */
    private static File getSidecarFile(File gameDir, String screenshotName) {
        String base = screenshotName.endsWith(".png")
            ? screenshotName.substring(0, screenshotName.length() - 4)
            : screenshotName;
        return new File(gameDir, "screenshots/" + base + ".meta.json");
    }

    public String formatCoords() {
        // One decimal place, e.g. 12.345 becomes "12.3". The default locale may use a comma as the
        // decimal separator.
        return String.format("Pos: %.1f, %.1f, %.1f", x, y, z);
    }

    public String shortBiome() {
        if (biome == null || biome.equals("unknown")) return null;
        // "minecraft:deep_dark" gives "deep_dark". A value with no colon is returned whole.
        String[] parts = biome.split(":");
        return parts.length > 1 ? parts[1] : biome;
    }

    public String shortDimension() {
        // Unlike shortBiome, this never returns null.
        if (dimension == null) return "Unknown";
        String[] parts = dimension.split(":");
        return parts.length > 1 ? parts[1] : dimension;
    }
}
