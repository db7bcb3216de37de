/*
 * Abstract end-to-end suite that each Forge-style loader's subclass runs by supplying boot, which
 * starts the game in a folder and returns the client at the title screen. The PER_CLASS lifecycle
 * lets the non-static start run once per class. start writes a config file before booting, so the
 * first load reads it, then wraps the client in a GameDriver that every test uses to press keys,
 * click widgets and render frames. toTitle runs before each test, so no test depends on where
 * another left the game. The game, its folder and the config singleton are shared by all tests.
 */
package net.evbelix.screenshotgallery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import standin.launch.GameDriver;

/**
 * The jobs a Forge-style loader (NeoForge, Forge) offers, on the game its launcher stand-in starts with the mod:
 * each loader's test names its launcher.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class LoaderStartTest {
    /**
     * GLFW key codes passed to GameDriver.key: G is the open-gallery key, Escape closes or opens
     * screens, and F2 takes a screenshot.
     */
    static final int KEY_G = 71, ESC = 256, F2 = 291;
    /**
     * Created once in start and never deleted here, so files written by one test stay visible to
     * later ones.
     */
    Path gameDir;
    GameDriver game;
    Minecraft mc;

    /** Starts the game in the folder as the loader's launcher does, up to the title screen. */
    protected abstract Minecraft boot(File gameDir) throws Exception;

    @BeforeAll
    void start() throws Exception {
        gameDir = Files.createTempDirectory("loader-game");
        Files.createDirectories(gameDir.resolve("config"));
        // buttonSide 7 and buttonOffsetX -9000 lie outside the accepted ranges; the config test
        // expects them read back as 0 and -2000.
        Files.writeString(gameDir.resolve("config/screenshotgallery.json"), "{\"buttonRow\": 1, \"buttonSide\": 7, \"buttonOffsetX\": -9000}");
        mc = boot(gameDir.toFile());
        game = new GameDriver(mc);
    }

    @BeforeEach
    void toTitle() {
        // Leaving the world first means every test begins outside a level, which the G-key test
        // needs for its first press to do nothing.
        if (mc.level != null) mc.disconnect();
        mc.setScreen(new TitleScreen());
        // One rendered frame makes the title screen's widgets and text current before a test looks
        // them up.
        game.frames(1);
    }

    @Test
    void configInTheLoadersConfigFolderIsReadClampedAndFallsBackWhenMalformed() throws Exception {
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        // buttonRow 1 is in range and kept, while the two out-of-range values come back clamped.
        assertEquals(1, config.buttonRow);
        assertEquals(0, config.buttonSide);
        assertEquals(-2000, config.buttonOffsetX);
        config.showMetadata = false;
        config.save();
        // save must write the change to the same file the boot read, under the loader's config
        // folder.
        JsonObject saved = JsonParser.parseString(Files.readString(gameDir.resolve("config/screenshotgallery.json"))).getAsJsonObject();
        assertEquals(false, saved.get("showMetadata").getAsBoolean());
        // The flag is set back and saved so later tests see the default again.
        config.showMetadata = true;
        config.save();

        Path file = gameDir.resolve("config/screenshotgallery.json");
        String good = Files.readString(file);
        // A truncated object cannot be parsed, so load falls back to defaults, where buttonRow is
        // -1; the good text is then written back for later tests.
        Files.writeString(file, "{\"buttonRow\": 2,");
        assertEquals(-1, ScreenshotGalleryConfig.load().buttonRow);
        Files.writeString(file, good);
    }

    @Test
    void openGalleryKeyWorksOnlyInAWorldWithNoScreen() {
        // On the title screen a screen is already open, so G must leave it in place.
        game.key(KEY_G);
        assertInstanceOf(TitleScreen.class, mc.screen);
        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
        game.key(KEY_G);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        game.key(ESC);
        assertNull(mc.screen);
        game.key(ESC);
        // Escape on an empty world view opens the pause menu, and G must not replace it.
        Screen pause = assertInstanceOf(PauseScreen.class, mc.screen);
        game.key(KEY_G);
        assertSame(pause, mc.screen);
    }

    @Test
    void pauseButtonComesFromTheScreenInitEvent() {
        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
        game.key(ESC);
        Screen pause = mc.screen;
        // The Gallery button must be added exactly once, by the screen-init event, not also by
        // another hook.
        assertEquals(1, GameDriver.count(pause, "Gallery"));
        AbstractWidget button = GameDriver.widget(pause, "Gallery");
        // Configured row 1 puts the button level with the Advancements button, and X comes from
        // the same getButtonX the mod uses.
        assertEquals(GameDriver.widget(pause, "Advancements").getY(), button.getY());
        assertEquals(ScreenshotGalleryConfig.getInstance().getButtonX(pause.width), button.getX());
        game.click(button);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        game.key(ESC);
        // Closing the gallery returns to the very pause screen it was opened from, not a new one.
        assertSame(pause, mc.screen);
    }

    @Test
    void titleScreenGetsTheIconButtonAndNoSecondGallery() {
        // A count of one shows that the title screen gets the icon button and no second Gallery
        // widget.
        assertEquals(1, GameDriver.count(mc.screen, "Gallery"));
        AbstractWidget icon = GameDriver.widget(mc.screen, "Gallery");
        assertInstanceOf(SpriteIconButton.class, icon);
        game.click(icon);
        assertInstanceOf(GalleryScreen.class, mc.screen);
    }

    @Test
    void modsButtonOpensTheConfigScreenWhichSaves() throws Exception {
        game.click(GameDriver.widget(mc.screen, "Mods"));
        assertInstanceOf(ClothConfigScreen.class, mc.screen);
        // The first child is the fade-animations toggle; one click turns it off, and the save must
        // write that as false.
        game.click((AbstractWidget) mc.screen.children().get(0));
        game.click(GameDriver.widget(mc.screen, "Save Changes"));
        assertInstanceOf(TitleScreen.class, mc.screen);
        assertTrue(Files.readString(gameDir.resolve("config/screenshotgallery.json")).contains("\"fadeAnimations\": false"));
    }

    @Test
    void f2SavesTheScreenshotAndItsSidecar() {
        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
        game.key(F2);
        File shots = gameDir.resolve("screenshots").toFile();
        // waitFor retries the check until exactly one sidecar exists in the default screenshots
        // folder, since no custom folder is configured.
        game.waitFor("the sidecar", () -> {
            File[] meta = shots.listFiles((d, n) -> n.endsWith(".meta.json"));
            return meta != null && meta.length == 1;
        });
        assertEquals(1, shots.listFiles((d, n) -> n.endsWith(".png")).length);
    }
}
