/*
 * Checks that ImageUtils.bulkCopyImages, when the system clipboard is unavailable because AWT runs
 * headless, copies every file byte for byte into screenshots/exported under the game folder.
 */
package net.evbelix.screenshotgallery.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in its own JVM without a display, where the system clipboard refuses. */
class ImageUtilsBulkCopyFallbackTest {
    @TempDir
    Path gameDir;

    @Test
    void filesAreCopiedIntoExportedWhenTheClipboardRefuses() throws Exception {
        // Set before any AWT class reads it; headless mode is fixed once AWT initialises, hence
        // the separate JVM.
        System.setProperty("java.awt.headless", "true");
        Path shots = Files.createDirectories(gameDir.resolve("screenshots"));
        File a = Files.write(shots.resolve("a.png"), new byte[]{1, 2}).toFile();
        File b = Files.write(shots.resolve("b.png"), new byte[]{3}).toFile();

        ImageUtils.bulkCopyImages(List.of(a, b), gameDir.toFile());

        Path exported = shots.resolve("exported");
        // The poll gives the copy up to ten seconds to finish after bulkCopyImages returns; b.png
        // is the last file of the list.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!Files.exists(exported.resolve("b.png")) && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(exported.resolve("a.png")));
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(exported.resolve("b.png")));
    }
}
