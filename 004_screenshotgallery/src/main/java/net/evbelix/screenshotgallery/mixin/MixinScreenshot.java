/*
 * Hooks the start of Minecraft's screenshot capture to record where the player was and tie that
 * data to the PNG written for it. Position data is taken on the game thread, and existing PNG
 * names are noted before the new file appears. A background task then polls the folder for an
 * unseen name. The shared claimed set keeps overlapping captures from pairing with the same file,
 * and the final write goes back to the game thread.
 */
package net.evbelix.screenshotgallery.mixin;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.evbelix.screenshotgallery.util.ScreenshotMetadata;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screenshot.class)
public class MixinScreenshot {
    private static final Logger LOGGER = LoggerFactory.getLogger("ScreenshotGallery/Mixin");
    // Files already matched to a screenshot, so a second quick screenshot waits for its own file
    private static final Set<String> claimed = ConcurrentHashMap.newKeySet();

    @Inject(method = "grab", at = @At("HEAD"))
    private static void onGrab(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player or level there is no world to describe, so the capture goes on with no
        // metadata.
        if (mc.player == null || mc.level == null) return;

        // Capture position data on game thread
        ScreenshotMetadata meta = ScreenshotMetadata.createCurrent();
        if (meta == null) return;

        File screenshotDir = new File(mc.gameDirectory, "screenshots");

        // Snapshot files that exist RIGHT NOW (before Minecraft writes the new one)
        Set<String> before = new HashSet<>();
        // listFiles returns null when the folder does not exist yet. In that case before stays
        // empty and any PNG that appears counts as new.
        File[] existing = screenshotDir.listFiles((d, n) -> n.toLowerCase().endsWith(".png"));
        if (existing != null) {
            for (File f : existing) before.add(f.getName());
        }

        // Poll in background thread until a NEW file appears, then save metadata.
        CompletableFuture.runAsync(() -> {
            // Polls every 100 ms until this deadline, which is about 50 directory scans before
            // giving up.
            long deadline = System.currentTimeMillis() + 5_000;
            File newFile = null;

            while (System.currentTimeMillis() < deadline) {
                try { Thread.sleep(100); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }

                File[] current = screenshotDir.listFiles((d, n) -> n.toLowerCase().endsWith(".png"));
                if (current != null) {
                    for (File f : current) {
                        // claimed.add returns false when another capture already took this name,
                        // so the scan moves on to the next unseen file.
                        if (!before.contains(f.getName()) && claimed.add(f.getName())) {
                            newFile = f;
                            break;
                        }
                    }
                }
                if (newFile != null) break;
            }

            if (newFile == null) {
                LOGGER.warn("[ScreenshotGallery] Timed out waiting for new screenshot file; metadata not saved.");
                return;
            }

            final File target = newFile;
            LOGGER.debug("[ScreenshotGallery] Saving metadata for: {}", target.getName());
            // Handed to mc.execute so the sidecar write and cache update run on the game thread.
            mc.execute(() -> ScreenshotMetadata.saveMetadata(mc.gameDirectory, target.getName(), meta));
        });
    }
}
