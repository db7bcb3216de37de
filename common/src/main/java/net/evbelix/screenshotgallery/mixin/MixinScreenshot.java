/*
 * Points Screenshot's "screenshots" folder at the configured directory, and attaches session
 * metadata to each new screenshot. At the start of grab it takes a metadata snapshot and records
 * the names of the PNGs already in the target folder. A background task then polls that folder for
 * a new PNG and passes the save to the client thread. The shared isCapturing flag lets only one
 * grab wait for its file at a time.
 */
package net.evbelix.screenshotgallery.mixin;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.util.ScreenshotMetadata;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirects new File(gameDirectory, "screenshots") to the configured directory,
 * and captures session metadata for each screenshot taken.
 */
@Mixin(Screenshot.class)
public class MixinScreenshot {

    private static final Logger LOGGER = LoggerFactory.getLogger("ScreenshotGallery/Mixin");
    /**
     * Set just before the polling task starts and cleared in its finally block; any grab that
     * starts while it is set skips metadata entirely.
     */
    private static final AtomicBoolean isCapturing = new AtomicBoolean(false);

    @Redirect(method = "*", at = @At(value = "NEW",
            target = "(Ljava/io/File;Ljava/lang/String;)Ljava/io/File;"), require = 0)
    private static File redirectScreenshotDir(File parent, String child) {
        // Any other two-argument File built inside Screenshot falls through to an ordinary new
        // File below.
        if ("screenshots".equals(child)) {
            return ScreenshotGalleryConfig.getInstance().getScreenshotDirectory(parent);
        }
        return new File(parent, child);
    }

    @Inject(method = "grab", at = @At("HEAD"), require = 0)
    private static void onGrab(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // No metadata is captured outside a loaded world.
        if (mc.player == null || mc.level == null) return;

        if (isCapturing.get()) return;

        // Capture the metadata for the current moment before the screenshot is written
        ScreenshotMetadata meta = ScreenshotMetadata.createCurrent();
        if (meta == null) return;

        File screenshotDir = ScreenshotGalleryConfig.getInstance().getScreenshotDirectory(mc.gameDirectory);
        // listFiles returns null if the folder is missing or unreadable; before then stays empty,
        // so the first PNG seen later counts as new.
        File[] existing = screenshotDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        Set<String> before = new HashSet<>();
        if (existing != null) for (File f : existing) before.add(f.getName());

        isCapturing.set(true);
        CompletableFuture.runAsync(() -> {
            try {
                // With a 100 ms sleep per pass, the folder is listed at most about 50 times before
                // giving up.
                long deadline = System.currentTimeMillis() + 5000L;
                File newFile = null;

                while (System.currentTimeMillis() < deadline) {
                    try { Thread.sleep(100); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    File[] current = screenshotDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
                    if (current == null) continue;

                    for (File f : current) {
                        // The first listed name not in the snapshot is taken; if several PNGs
                        // appear, which one wins depends on listFiles order.
                        if (!before.contains(f.getName())) {
                            newFile = f;
                            break;
                        }
                    }
                    if (newFile != null) break;
                }

                if (newFile == null) {
                    LOGGER.warn("[ScreenshotGallery] Timed out waiting for new screenshot file; metadata not saved.");
                    return;
                }

                File target = newFile;
                LOGGER.debug("[ScreenshotGallery] Saving metadata for: {}", target.getName());
                // The save runs through mc.execute, so it happens on the client thread, not on
                // this polling thread.
                mc.execute(() -> ScreenshotMetadata.saveMetadata(mc.gameDirectory, target.getName(), meta));
            } finally {
                // Clears the flag on every exit: found, timed out or interrupted.
                isCapturing.set(false);
            }
        });
    }
}
