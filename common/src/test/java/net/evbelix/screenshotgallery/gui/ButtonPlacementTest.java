/*
 * Pure checks of where ScreenshotGalleryConfig.getButtonX and getButtonY place the pause-menu
 * button for a 640x360 GUI, and of how GalleryButtonFactory.getRowYFromScreen picks a row's Y from
 * a real pause screen or from a fallback layout. Each test starts from a fresh config, and the
 * expected values are written as the sums they should equal.
 */
package net.evbelix.screenshotgallery.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import com.mojang.blaze3d.platform.Window;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import org.junit.jupiter.api.Test;
import standin.launch.GameDriver;

/** Where the pause-menu Gallery button goes for each placement the config can hold. */
class ButtonPlacementTest {
    final ScreenshotGalleryConfig config = new ScreenshotGalleryConfig();

    @Test
    void topBarCountsFromEitherScreenEdge() {
        config.buttonRow = -1;
        config.buttonRowOffset = 30;
        config.buttonSide = 0;
        // Top bar, left side: margin 10 plus offset 30 gives 40.
        assertEquals(40, config.getButtonX(640));
        config.buttonSide = 1;
        // Right side counts in from the right edge: 640 minus the 70-wide button, the margin 10
        // and the offset 30 gives 530.
        assertEquals(640 - 70 - 10 - 30, config.getButtonX(640));
        config.squareButton = true;
        // A square button is 20 wide, so the same right-edge sum gives 580.
        assertEquals(640 - 20 - 10 - 30, config.getButtonX(640));
        assertEquals(10, config.getButtonY(360));
        config.buttonRowOffset = 900;
        // Offset 900 would push the button past the edge, so X is clamped to 4.
        assertEquals(4, config.getButtonX(640));
    }

    @Test
    void rowsCountOutwardFromTheMenuEdges() {
        config.buttonRow = 2;
        config.buttonRowOffset = 10;
        config.buttonSide = 0;
        // Row 2 on the left: centre 320 minus half the menu width 102, the 70-wide button, a 4 gap
        // and offset 10 gives 134.
        assertEquals(320 - 102 - 70 - 4 - 10, config.getButtonX(640));
        config.buttonSide = 1;
        assertEquals(320 + 102 + 4 + 10, config.getButtonX(640));
        config.buttonRowOffset = 500;
        // Offset 500 is clamped so the button ends 4 pixels inside the right edge: 640 - 70 - 4 =
        // 566.
        assertEquals(640 - 70 - 4, config.getButtonX(640));
        // Rows are 24 apart below 360/4 + 8, so row 2 sits at 98 + 48 = 154.
        assertEquals(360 / 4 + 8 + 48, config.getButtonY(360));
    }

    @Test
    void rowYComesFromTheMenuButtonsElseFromTheFallbackLayout() {
        // Creating the client sets the instance that Minecraft.getInstance returns to the pause
        // screen's init.
        new Minecraft(new File("build-test-game"), new Window(1L, 1280, 720, 2));
        PauseScreen pause = new PauseScreen(true);
        pause.init(Minecraft.getInstance(), 640, 360);
        // Row -1 is the top bar, which always sits at Y 10.
        assertEquals(10, GalleryButtonFactory.getRowYFromScreen(pause, -1, 360));
        String[] rows = {"Back to Game", "Advancements", "Give Feedback", "Mods", "Options...", "Save and Quit to Title"};
        for (int row = 0; row < rows.length; row++) {  // fallback height 0 would put the rows off screen
            assertEquals(GameDriver.widget(pause, rows[row]).getY(), GalleryButtonFactory.getRowYFromScreen(pause, row, 0));
        }
        // With no screen the fallback layout is used: (360 - 140) / 2 = 110, plus 24 for row 1,
        // gives 134.
        assertEquals((360 - 140) / 2 + 24, GalleryButtonFactory.getRowYFromScreen(null, 1, 360));
    }
}
