/*
 * Checks ImageUtils.renameImage on real files in a temporary folder: forbidden characters become
 * underscores and .png is added, a taken target name gets a numbered suffix, and an empty name or
 * a missing source comes back as the same File object with nothing moved.
 */
package net.evbelix.screenshotgallery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilsRenameTest {
    @TempDir
    Path dir;

    /**
     * Three placeholder bytes are enough, since only names and existence are checked.
     */
    private File png(String name) throws IOException {
        return Files.write(dir.resolve(name), new byte[]{1, 2, 3}).toFile();
    }

    @Test
    void forbiddenCharactersAreReplacedAndPngIsAdded() throws IOException {
        File original = png("2026-01-01_10.00.00.png");
        File renamed = ImageUtils.renameImage(original, "my:cool*base?");
        // Each of ':', '*' and '?' becomes '_', and the extension is appended to the new base.
        assertEquals("my_cool_base_.png", renamed.getName());
        assertTrue(renamed.exists());
        assertFalse(original.exists());
    }

    @Test
    void takenNameGetsACounter() throws IOException {
        png("castle.png");
        File original = png("shot.png");
        File renamed = ImageUtils.renameImage(original, "castle.png");
        // A name that already ends in .png is not doubled, and the taken castle.png pushes the
        // result to "castle (1).png".
        assertEquals("castle (1).png", renamed.getName());
        assertTrue(dir.resolve("castle.png").toFile().exists());
    }

    @Test
    void missingFileOrEmptyNameLeavesIt() throws IOException {
        File original = png("keep.png");
        // assertSame shows that renameImage returns the input itself in both cases.
        assertSame(original, ImageUtils.renameImage(original, ""));
        File missing = dir.resolve("gone.png").toFile();
        assertSame(missing, ImageUtils.renameImage(missing, "other"));
        assertTrue(original.exists());
    }
}
