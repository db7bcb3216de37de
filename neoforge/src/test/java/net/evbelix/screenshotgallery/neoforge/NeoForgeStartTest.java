package net.evbelix.screenshotgallery.neoforge;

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
import net.neoforged.fml.startup.Client;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.launch.GameDriver;

/** The game started by the NeoForge launcher stand-in with the mod, over the real NeoForge event bus. */
class NeoForgeStartTest {
    static final int KEY_G = 71, ESC = 256, F2 = 291;
    static Path gameDir;
    static GameDriver game;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        gameDir = Files.createTempDirectory("neoforge-game");
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/screenshotgallery.json"), "{\"buttonRow\": 1, \"buttonSide\": 7, \"buttonOffsetX\": -9000}");
        mc = Client.boot(gameDir.toFile());
        game = new GameDriver(mc);
    }

    @BeforeEach
    void toTitle() {
        if (mc.level != null) mc.disconnect();
        mc.setScreen(new TitleScreen());
        game.frames(1);
    }

    @Test
    void configInFmlConfigFolderIsReadAndClamped() throws Exception {
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        assertEquals(1, config.buttonRow);
        assertEquals(0, config.buttonSide);
        assertEquals(-2000, config.buttonOffsetX);
        config.showMetadata = false;
        config.save();
        JsonObject saved = JsonParser.parseString(Files.readString(gameDir.resolve("config/screenshotgallery.json"))).getAsJsonObject();
        assertEquals(false, saved.get("showMetadata").getAsBoolean());
        config.showMetadata = true;
        config.save();
    }

    @Test
    void openGalleryKeyWorksOnlyInAWorldWithNoScreen() {
        game.key(KEY_G);
        assertInstanceOf(TitleScreen.class, mc.screen);
        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
        game.key(KEY_G);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        game.key(ESC);
        assertNull(mc.screen);
        game.key(ESC);
        Screen pause = assertInstanceOf(PauseScreen.class, mc.screen);
        game.key(KEY_G);
        assertSame(pause, mc.screen);
    }

    @Test
    void pauseButtonComesFromScreenEventInitPost() {
        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
        game.key(ESC);
        Screen pause = mc.screen;
        assertEquals(1, GameDriver.count(pause, "Gallery"));
        AbstractWidget button = GameDriver.widget(pause, "Gallery");
        assertEquals(GameDriver.widget(pause, "Mods").getY(), button.getY());
        assertEquals(ScreenshotGalleryConfig.getInstance().getButtonX(pause.width), button.getX());
        game.click(button);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        game.key(ESC);
        assertSame(pause, mc.screen);
    }

    @Test
    void titleScreenGetsTheIconButtonAndNoSecondGallery() {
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
        game.waitFor("the sidecar", () -> {
            File[] meta = shots.listFiles((d, n) -> n.endsWith(".meta.json"));
            return meta != null && meta.length == 1;
        });
        assertEquals(1, shots.listFiles((d, n) -> n.endsWith(".png")).length);
    }
}
