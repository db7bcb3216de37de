/*
 * Boots Fabric once through Knot in a temporary folder whose config is written before boot:
 * out-of-range placement values, a LARGE grid and a custom screenshot folder. The tests check that
 * start-up clamps and keeps those values, and that the G key, the title-screen icon, the
 * pause-menu button and F2 behave accordingly. backToTitle runs before every test and leaves any
 * world for a new title screen. enterWorld clicks Singleplayer and requires that no screen stays
 * open. The game and the config singleton are shared static state.
 */
package net.evbelix.screenshotgallery.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.launch.GameDriver;

/** The game started by the Fabric launcher stand-in with the mod, its mixins applied by the real Mixin. */
class FabricStartTest {
    /**
     * GLFW key codes for G, Escape, F2 and W (walk forward).
     */
    static final int KEY_G = 71, KEY_ESCAPE = 256, KEY_F2 = 291, KEY_W = 87;
    static Path gameDir;
    static Path customDir;
    static GameDriver game;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        gameDir = Files.createTempDirectory("fabric-game");
        customDir = Files.createDirectories(gameDir.resolve("my-shots"));
        Files.createDirectories(gameDir.resolve("config"));
        // Backslashes are doubled so a Windows path stays a valid JSON string.
        Files.writeString(gameDir.resolve("config/screenshotgallery.json"),
                "{\"buttonRow\": 9, \"buttonSide\": 4, \"buttonRowOffset\": 900, \"gridSize\": \"LARGE\","
                        + " \"customScreenshotDir\": \"" + customDir.toString().replace("\\", "\\\\") + "\"}");
        mc = KnotClient.boot(gameDir.toFile());
        game = new GameDriver(mc);
    }

    @BeforeEach
    void backToTitle() {
        if (mc.level != null) mc.disconnect();
        mc.setScreen(new TitleScreen());
        game.frames(1);
    }

    private void enterWorld() {
        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
        assertNull(mc.screen);
    }

    @Test
    void configIsReadBackOnStartWithBadValuesClamped() {
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        // buttonRow 9 falls back to -1, buttonSide 4 to 0, and offset 900 is clamped to 500.
        assertEquals(-1, config.buttonRow);
        assertEquals(0, config.buttonSide);
        assertEquals(500, config.buttonRowOffset);
        assertEquals(ScreenshotGalleryConfig.GridSize.LARGE, config.gridSize);
        assertEquals(customDir.toString(), config.customScreenshotDir);
    }

    @Test
    void openGalleryKeyOpensTheGalleryOnlyInAWorldWithNoScreen() {
        game.key(KEY_G);
        assertInstanceOf(TitleScreen.class, mc.screen);

        enterWorld();
        game.key(KEY_G);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        game.key(KEY_ESCAPE);
        assertNull(mc.screen);

        game.key(KEY_ESCAPE);
        Screen pause = mc.screen;
        assertInstanceOf(PauseScreen.class, pause);
        game.key(KEY_G);
        assertSame(pause, mc.screen);
    }

    @Test
    void pauseMenuGalleryButtonStandsWhereTheConfigSaysAndGoesBack() {
        enterWorld();
        game.key(KEY_ESCAPE);
        Screen pause = mc.screen;
        AbstractWidget button = GameDriver.widget(pause, "Gallery");
        assertNotNull(button);
        assertEquals(1, GameDriver.count(pause, "Gallery"));
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        assertEquals(config.getButtonX(pause.width), button.getX());
        // The clamped config puts the button on the top bar, which sits at Y 10.
        assertEquals(10, button.getY());

        game.click(button);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        game.key(KEY_ESCAPE);
        assertSame(pause, mc.screen);
    }

    @Test
    void titleScreenIconButtonOpensTheGallery() {
        AbstractWidget button = GameDriver.widget(mc.screen, "Gallery");
        assertInstanceOf(SpriteIconButton.class, button);
        game.click(button);
        assertInstanceOf(GalleryScreen.class, mc.screen);
    }

    @Test
    void f2WritesTheScreenshotIntoTheCustomFolderWithItsSidecar() throws Exception {
        enterWorld();
        // Action 1 holds W for ten frames and action 0 releases it, so the player has moved and
        // the sidecar's z can be compared with a real position.
        mc.keyboardHandler.keyPress(1L, KEY_W, 0, 1, 0);
        game.frames(10);
        mc.keyboardHandler.keyPress(1L, KEY_W, 0, 0, 0);
        assertTrue(mc.player.getZ() > 1.0);

        game.key(KEY_F2);
        File dir = customDir.toFile();
        game.waitFor("the sidecar", () -> {
            File[] meta = dir.listFiles((d, n) -> n.endsWith(".meta.json"));
            return meta != null && meta.length == 1;
        });
        File[] pngs = dir.listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, pngs.length);
        assertNotNull(javax.imageio.ImageIO.read(pngs[0]));
        // The sidecar shares the PNG's base name, with .meta.json in place of .png.
        String base = pngs[0].getName().replace(".png", "");
        JsonObject meta = JsonParser.parseString(Files.readString(dir.toPath().resolve(base + ".meta.json"))).getAsJsonObject();
        // The recorded z must match the player's position after the walk, within 1e-9.
        assertEquals(mc.player.getZ(), meta.get("z").getAsDouble(), 1e-9);
        assertEquals("minecraft:plains", meta.get("biome").getAsString());
        assertEquals("minecraft:overworld", meta.get("dimension").getAsString());
        assertEquals("New World", meta.get("worldName").getAsString());
        assertEquals(8675309L, meta.get("seed").getAsLong());
        // With a custom folder set, F2 never creates the default screenshots folder.
        assertTrue(!gameDir.resolve("screenshots").toFile().exists());
    }
}
