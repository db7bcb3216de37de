/*
 * Stores where and when each screenshot was taken in a JSON sidecar file next to the image, and
 * reads it back through a bounded in-memory cache. createCurrent captures the player's position,
 * view angles, biome, dimension, world name, seed and time. saveMetadata, getMetadata,
 * renameMetadata and deleteMetadata map a screenshot file name to its sidecar through
 * getSidecarFile. They keep the shared static CACHE, keyed by that file name, in step with the
 * files on disk.
 */
package net.evbelix.screenshotgallery.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotMetadata {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotMetadata.class);
    private static final int MAX_CACHE_SIZE = 100;
    // Access-ordered map that evicts the least recently used entry once full
    private static final Map<String, ScreenshotMetadata> CACHE = Collections.synchronizedMap(new LinkedHashMap<>(MAX_CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ScreenshotMetadata> eldest) {
            return size() > MAX_CACHE_SIZE;
        }
    });
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public final double x, y, z;
    public final float yaw, pitch;
    public final String biome;
    public final String dimension;
    public final String worldName;
    public final long timestamp;
    public final long seed;

    /**
     * Gson can build instances through this constructor and then set the fields from JSON, so any
     * field missing from a sidecar stays at zero or null.
     */
    private ScreenshotMetadata() {
        this(0.0, 0.0, 0.0, 0.0f, 0.0f, null, null, null, 0L, 0L);
    }

    public ScreenshotMetadata(double x, double y, double z, float yaw, float pitch, String biome, String dimension, String worldName, long timestamp, long seed) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.biome = biome;
        this.dimension = dimension;
        this.worldName = worldName;
        this.timestamp = timestamp;
        this.seed = seed;
    }

    // Looked up reflectively because the accessor name differs between game versions
    private static String getIdentifier(ResourceKey<?> key) {
        if (key == null) return "unknown";
        try {
            try {
                Method m = ResourceKey.class.getMethod("identifier");
                return m.invoke(key).toString();
            } catch (NoSuchMethodException e) {
                Method m = ResourceKey.class.getMethod("location");
                return m.invoke(key).toString();
            }
        } catch (Exception e) {
            return key.toString();
        }
    }

    /**
     * Returns null when there is no player or no level, so callers must check before saving.
     */
    public static ScreenshotMetadata createCurrent() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;

        BlockPos pos = mc.player.blockPosition();
        if (mc.player.level() == null) return null;
        String dimensionId = getIdentifier(mc.player.level().dimension());

        // A biome holder with no registry key gives "unknown", the same as a null key.
        Optional<ResourceKey<Biome>> biomeKey = mc.player.level().getBiome(pos).unwrapKey();
        String biomeId = biomeKey.map(ScreenshotMetadata::getIdentifier).orElse("unknown");

        // Without an integrated server, the world name stays "Multiplayer" and the seed stays 0.
        String worldName = "Multiplayer";
        long seed = 0;
        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            worldName = mc.getSingleplayerServer().getWorldData().getLevelName();
            // A failure while reading the seed is swallowed, leaving the seed at 0 rather than
            // losing the whole record.
            try {
                seed = mc.getSingleplayerServer().overworld().getSeed();
            } catch (Exception e) {
            }
        }

        float yaw = mc.player.getYRot();
        float pitch = mc.player.getXRot();

        return new ScreenshotMetadata(
            mc.player.getX(), mc.player.getY(), mc.player.getZ(),
            yaw, pitch,
            biomeId, dimensionId, worldName, System.currentTimeMillis(), seed
        );
    }

    /**
     * IO errors are logged, not thrown. The cache is updated only after the write succeeds, so a
     * failed save never leaves a cached entry with no file behind it.
     */
    public static void saveMetadata(File gameDir, String fileName, ScreenshotMetadata meta) {
        try {
            File sidecar = getSidecarFile(gameDir, fileName);
            File parent = sidecar.getParentFile();
            // Creating the parent directories first lets the first save work even before the
            // configured screenshot directory exists.
            if (parent != null) {
                parent.mkdirs();
            }
            Files.writeString(sidecar.toPath(), GSON.toJson(meta));
            CACHE.put(fileName, meta);
        } catch (IOException e) {
            LOGGER.error("Failed to save metadata for {}", fileName, e);
        }
    }

    /**
     * A cache hit skips the disk entirely. A missing sidecar, or one that cannot be read or
     * parsed, gives null, and only a successful read is cached.
     */
    public static ScreenshotMetadata getMetadata(File gameDir, String fileName) {
        if (CACHE.containsKey(fileName)) {
            return CACHE.get(fileName);
        }

        File sidecar = getSidecarFile(gameDir, fileName);
        if (!sidecar.exists()) {
            return null;
        }

        try {
            String json = Files.readString(sidecar.toPath());
            ScreenshotMetadata meta = GSON.fromJson(json, ScreenshotMetadata.class);
            CACHE.put(fileName, meta);
            return meta;
        } catch (Exception e) {
            LOGGER.error("Failed to read metadata for {}", fileName, e);
        }
        return null;
    }

    public static void renameMetadata(File gameDir, String oldFileName, String newFileName) {
        File oldSidecar = getSidecarFile(gameDir, oldFileName);
        if (oldSidecar.exists()) {
            File newSidecar = getSidecarFile(gameDir, newFileName);
            // renameTo reports failure only by returning false. In that case, both the old file
            // and its cache entry are left as they were.
            if (oldSidecar.renameTo(newSidecar)) {
                ScreenshotMetadata meta = CACHE.remove(oldFileName);
                // Nothing is added to the cache under the new name unless the old name was already
                // cached.
                if (meta != null) {
                    CACHE.put(newFileName, meta);
                }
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
        // The cache entry is dropped even when the file was absent or could not be deleted.
        CACHE.remove(fileName);
    }

    private static File getSidecarFile(File gameDir, String fileName) {
        // Only a ".png" suffix is stripped. "shot.png" maps to "shot.meta.json", but "shot.jpg"
        // maps to "shot.jpg.meta.json".
        String base = fileName.endsWith(".png") ? fileName.substring(0, fileName.length() - 4) : fileName;
        // The directory comes from the current config, so changing the screenshot directory
        // changes where sidecars are looked up.
        File dir = ScreenshotGalleryConfig.getInstance().getScreenshotDirectory(gameDir);
        return new File(dir, base + ".meta.json");
    }

    public String formatCoords() {
        // Rounds to one decimal using the default locale, e.g. x = 12.345 gives "12.3", possibly
        // with a comma separator.
        return String.format("Pos: %.1f, %.1f, %.1f", x, y, z);
    }

    public String shortBiome() {
        if (biome == null || biome.equals("unknown")) return null;
        String[] parts = biome.split(":");
        // "minecraft:plains" gives "plains". An id with no colon is returned unchanged, and for
        // "a:b:c" only "b" is kept.
        return parts.length > 1 ? parts[1] : biome;
    }

    /**
     * Unlike shortBiome, a missing value gives the text "Unknown" rather than null, and "unknown"
     * is not treated specially.
     */
    public String shortDimension() {
        if (dimension == null) return "Unknown";
        String[] parts = dimension.split(":");
        return parts.length > 1 ? parts[1] : dimension;
    }
}
