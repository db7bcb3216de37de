/*
 * Records location data for each screenshot by hooking the start of method_1659 on class_318. On
 * the calling thread it snapshots a ScreenshotMetadata and the names of the .png files already in
 * the screenshots folder. A background task then polls that folder until a .png appears that is
 * not in the snapshot and not yet taken by another hook call. It then passes the metadata to
 * ScreenshotMetadata.saveMetadata through mc.execute. The static claimed set is the only state
 * shared between overlapping screenshots.
 */
package net.evbelix.screenshotgallery.mixin;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.evbelix.screenshotgallery.util.ScreenshotMetadata;
import net.minecraft.class_310;
import net.minecraft.class_318;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_318.class)
public class MixinScreenshot {
    private static final Logger LOGGER = LoggerFactory.getLogger("ScreenshotGallery/Mixin");
    // Files already matched to a screenshot, so a second quick screenshot waits for its own file
    private static final Set<String> claimed = ConcurrentHashMap.newKeySet();

    @Inject(method = "method_1659", at = @At("HEAD"))
    private static void onGrab(CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // When either field is null it returns before any folder listing, so no background wait is
        // started.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Snapshot current location before the async save gap
        ScreenshotMetadata meta = ScreenshotMetadata.createCurrent();
        if (meta == null) return;
        File screenshotDir = new File(mc.field_1697, "screenshots");
        // listFiles returns null if the folder does not exist yet, which leaves the before set
        // empty so any .png that appears later counts as new.
        File[] existing = screenshotDir.listFiles((d, n) -> n.toLowerCase().endsWith(".png"));
        Set<String> before = new HashSet<>();
        if (existing != null)
            for (File f : existing)
                before.add(f.getName());
        // Wait async for the new file and save metadata
        CompletableFuture.runAsync(() -> {
            // It polls every 100 ms until 5000 ms after the task starts, which is about 50
            // listings at most.
            long deadline = System.currentTimeMillis() + 5000;
            File newFile = null;
            while (System.currentTimeMillis() < deadline) {
                // On interrupt the flag is restored and the task ends without logging or saving.
                try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                File[] current = screenshotDir.listFiles((d, n) -> n.toLowerCase().endsWith(".png"));
                if (current != null)
                    for (File f : current)
                        if (!before.contains(f.getName()) && claimed.add(f.getName())) { newFile = f; break; }
                if (newFile != null) break;
            }
            if (newFile == null) {
                LOGGER.warn("[ScreenshotGallery] Timed out waiting for new screenshot file; metadata not saved.");
                return;
            }
            final File target = newFile;
            LOGGER.debug("[ScreenshotGallery] Saving metadata for: {}", target.getName());
            // The save is posted through mc.execute instead of running on the pool thread, and it
            // uses meta captured at grab time, not the position after the wait.
            mc.execute(() -> ScreenshotMetadata.saveMetadata(mc.field_1697, target.getName(), meta));
        });
    }
}
