package net.evbelix.screenshotgallery.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import com.mojang.blaze3d.platform.Window;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import org.junit.jupiter.api.Test;

/** Where the pause-menu Gallery button goes for each placement the config can hold. */
class ButtonPlacementTest {
    final ScreenshotGalleryConfig config = new ScreenshotGalleryConfig();

    @Test
    void topBarCountsFromEitherScreenEdge() {
        config.buttonRow = -1;
        config.buttonRowOffset = 30;
        config.buttonSide = 0;
        assertEquals(40, config.getButtonX(640));
        config.buttonSide = 1;
        assertEquals(640 - 70 - 10 - 30, config.getButtonX(640));
        config.squareButton = true;
        assertEquals(640 - 20 - 10 - 30, config.getButtonX(640));
        assertEquals(10, config.getButtonY(360));
        config.buttonRowOffset = 900;
        assertEquals(4, config.getButtonX(640));
    }

    @Test
    void rowsCountOutwardFromTheMenuEdges() {
        config.buttonRow = 2;
        config.buttonRowOffset = 10;
        config.buttonSide = 0;
        assertEquals(320 - 102 - 70 - 4 - 10, config.getButtonX(640));
        config.buttonSide = 1;
        assertEquals(320 + 102 + 4 + 10, config.getButtonX(640));
        config.buttonRowOffset = 500;
        assertEquals(640 - 70 - 4, config.getButtonX(640));
        assertEquals(360 / 4 + 8 + 48, config.getButtonY(360));
    }

    @Test
    void rowYComesFromTheMenuButtonsElseFromTheFallbackLayout() {
        new Minecraft(new File("build-test-game"), new Window(1L, 1280, 720, 2));
        PauseScreen pause = new PauseScreen(true);
        pause.init(Minecraft.getInstance(), 640, 360);
        int firstRow = (360 - 68) / 2;
        assertEquals(10, GalleryButtonFactory.getRowYFromScreen(pause, -1, 360));
        assertEquals(firstRow, GalleryButtonFactory.getRowYFromScreen(pause, 0, 360));
        assertEquals(firstRow + 48, GalleryButtonFactory.getRowYFromScreen(pause, 2, 360));
        assertEquals((360 - 140) / 2 + 3 * 24, GalleryButtonFactory.getRowYFromScreen(pause, 3, 360));
        assertEquals((360 - 140) / 2 + 24, GalleryButtonFactory.getRowYFromScreen(null, 1, 360));
    }
}
