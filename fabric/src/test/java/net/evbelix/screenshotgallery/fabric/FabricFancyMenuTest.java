/*
 * Boots Fabric once in a fresh folder with no config folder, whose mods folder holds a minimal jar
 * declaring the mod id fancymenu. One test checks that the first start writes a config file with
 * default values. The other checks that the mod detects fancymenu and, with it present, leaves the
 * title-screen icon out and adds the pause-menu button by two routes. Both tests share the one
 * boot and start from the title screen it leaves.
 */
package net.evbelix.screenshotgallery.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.launch.GameDriver;

/** The game started on Fabric with a mod "fancymenu" in the mods folder and no config file yet. */
class FabricFancyMenuTest {
    static Path gameDir;
    static GameDriver game;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        gameDir = Files.createTempDirectory("fabric-fancymenu");
        Files.createDirectories(gameDir.resolve("mods"));
        // The jar holds only a fabric.mod.json with schema version 1, id and version, which is
        // enough for the loader to list the mod; it carries no classes.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(gameDir.resolve("mods/fancymenu.jar")))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write("{\"schemaVersion\": 1, \"id\": \"fancymenu\", \"version\": \"3.0\"}".getBytes());
        }
        mc = KnotClient.boot(gameDir.toFile());
        game = new GameDriver(mc);
    }

    @Test
    void missingConfigFileIsCreatedWithDefaults() throws Exception {
        // No config file was written before boot, so this file exists only because the first start
        // created it.
        JsonObject config = JsonParser.parseString(Files.readString(gameDir.resolve("config/screenshotgallery.json"))).getAsJsonObject();
        assertEquals("MEDIUM", config.get("gridSize").getAsString());
        assertEquals(-1, config.get("buttonRow").getAsInt());
        assertTrue(config.get("showMetadata").getAsBoolean());
        // The default custom folder is the empty string, meaning no custom folder.
        assertEquals("", config.get("customScreenshotDir").getAsString());
    }

    @Test
    void fancyMenuCompatAddsThePauseButtonThroughAfterInit() {
        assertTrue(ScreenshotGalleryFabric.isFancyMenuLoaded());
        // With fancymenu loaded, the title screen gets no Gallery icon at all.
        assertNull(GameDriver.widget(mc.screen, "Gallery"), "no title-screen icon while FancyMenu is loaded");

        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
        // 256 is Escape, which opens the pause menu inside the world.
        game.key(256);
        PauseScreen pause = assertInstanceOf(PauseScreen.class, mc.screen);
        // MixinGameMenu adds one, the AFTER_INIT listener (through ScreenAccessor) the other
        assertEquals(2, GameDriver.count(pause, "Gallery"));
        game.click(GameDriver.widget(pause, "Gallery"));
        assertInstanceOf(GalleryScreen.class, mc.screen);
    }
}
