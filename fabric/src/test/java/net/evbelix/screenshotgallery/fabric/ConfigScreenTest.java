/*
 * Boots the game once through Fabric's Knot launcher in a temporary folder and drives the Cloth
 * Config screen, opened from the title screen's Mods button, and the drag-and-drop position
 * editor. All state is static and shared: the game, its folder and the config singleton. toTitle
 * resets the config field by field and saves it before every test, so each test starts from the
 * same file and a fresh title screen. Tests observe results through the rendered frame text,
 * through config entries looked up by their index in screen.children(), and through the saved JSON
 * read by saved().
 */
package net.evbelix.screenshotgallery.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.gui.PositionEditorScreen;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.launch.GameDriver;

/** The config screen and position editor, reached from Mod Menu's Mods button on the Fabric start. */
class ConfigScreenTest {
    /**
     * GLFW key code for Backspace, used to erase typed text one character at a time.
     */
    static final int BACKSPACE = 259;
    static Path gameDir;
    static Path configFile;
    static GameDriver game;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        gameDir = Files.createTempDirectory("config-game");
        configFile = gameDir.resolve("config/screenshotgallery.json");
        mc = KnotClient.boot(gameDir.toFile());
        game = new GameDriver(mc);
    }

    @BeforeEach
    void toTitle() {
        // Saving the reset values makes the file on disk match known defaults, which
        // cancelLeavesTheFile compares against byte for byte.
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        config.fadeAnimations = true;
        config.showMetadata = true;
        config.squareButton = false;
        config.gridSize = ScreenshotGalleryConfig.GridSize.MEDIUM;
        config.customScreenshotDir = "";
        config.buttonRow = -1;
        config.buttonSide = 0;
        config.buttonRowOffset = 0;
        config.save();
        // Leaving any world first keeps the next title screen free of a level.
        if (mc.level != null) mc.disconnect();
        mc.setScreen(new TitleScreen());
        game.frames(1);
    }

    ClothConfigScreen openConfig() {
        game.click(GameDriver.widget(mc.screen, "Mods"));
        // Returns the screen already cast, so a test can later check that it came back to the same
        // instance.
        return assertInstanceOf(ClothConfigScreen.class, mc.screen);
    }

    /**
     * Indices follow the order of the config screen's widgets: 0 fade animations, 1 layout, 2 show
     * metadata, 3 folder field, 5 button style; a reordered screen breaks every caller.
     */
    AbstractWidget entry(int index) {
        return (AbstractWidget) mc.screen.children().get(index);
    }

    static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
    }

    @Test
    void entriesShowAndSaveWritesTheFile() throws Exception {
        openConfig();
        // Hovering the first entry renders its tooltip, so the description line shows up in the
        // frame text.
        game.moveTo(mc.screen.width / 2 - 150, 77);
        game.frames(1);
        assertTrue(mc.getLastFrameText().contains("✨ Fade Animations"));
        assertTrue(mc.getLastFrameText().contains("Enable smooth fade transitions"));
        assertTrue(mc.getLastFrameText().contains("You have 0 favorited screenshots."));
        // The layout entry shows the MEDIUM grid set by toTitle.
        assertEquals("Normal (4 Columns, Default)", entry(1).getMessage().getString());

        game.click(entry(0));                 // fade animations
        game.click(entry(1));                 // layout
        game.click(entry(2));                 // show metadata
        game.click(entry(5));                 // square button style
        // The label carries Minecraft's §a colour code in front of the text.
        assertEquals("§aSquare (Camera)", entry(5).getMessage().getString());
        game.click(GameDriver.widget(mc.screen, "Save Changes"));

        assertInstanceOf(TitleScreen.class, mc.screen);
        JsonObject config = saved();
        assertFalse(config.get("fadeAnimations").getAsBoolean());
        assertFalse(config.get("showMetadata").getAsBoolean());
        assertTrue(config.get("squareButton").getAsBoolean());
        // One click on the layout entry moves MEDIUM to LARGE.
        assertEquals("LARGE", config.get("gridSize").getAsString());
    }

    @Test
    void cancelLeavesTheFile() throws Exception {
        byte[] before = Files.readAllBytes(configFile);
        openConfig();
        game.click(entry(0));
        game.click(entry(2));
        game.click(GameDriver.widget(mc.screen, "Cancel"));
        assertInstanceOf(TitleScreen.class, mc.screen);
        // Cancel must leave the file byte-for-byte as it was before the screen opened.
        assertArrayEquals(before, Files.readAllBytes(configFile));
    }

    @Test
    void missingFolderBlocksSavingAndARealOneIsListedByTheGallery() throws Exception {
        byte[] before = Files.readAllBytes(configFile);
        openConfig();
        // Focuses the folder field so the typed path goes into it.
        game.click(entry(3));
        game.type("/no/such/folder");
        assertTrue(mc.getLastFrameText().contains("Directory does not exist"));
        game.click(GameDriver.widget(mc.screen, "Save Changes"));
        // While the path is invalid, Save keeps the config screen open and writes nothing.
        assertInstanceOf(ClothConfigScreen.class, mc.screen);
        assertArrayEquals(before, Files.readAllBytes(configFile));

        game.click(entry(3));
        // Erases exactly the characters typed above, leaving the field empty before the real path
        // goes in.
        for (int i = 0; i < "/no/such/folder".length(); i++) game.key(BACKSPACE);
        Path folder = Files.createDirectories(gameDir.resolve("pictures"));
        // A real PNG from the mod's resources makes the folder hold one readable screenshot.
        Files.copy(getClass().getResourceAsStream("/assets/screenshotgallery/textures/gui/camera_icon.png"), folder.resolve("only.png"));
        game.type(folder.toString());
        assertFalse(mc.getLastFrameText().contains("Directory does not exist"));
        game.click(GameDriver.widget(mc.screen, "Save Changes"));
        assertEquals(folder.toString(), saved().get("customScreenshotDir").getAsString());

        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
        // 71 is the G key, which opens the gallery on the saved custom folder.
        game.key(71);
        game.waitFor("the folder's one screenshot", () -> mc.getLastFrameText().contains("1 screenshot"));
    }

    @Test
    void browseFillsTheFieldFromTheNativeFolderChooser() throws Exception {
        // ZENITY_FOLDER names the folder that the desktop's folder chooser is expected to report;
        // it is created first so it exists.
        Path chosen = Files.createDirectories(Path.of(System.getenv("ZENITY_FOLDER")));
        openConfig();
        game.click(GameDriver.widget(mc.screen, "§eBrowse..."));
        assertEquals(chosen.toString(), ((EditBox) entry(3)).getValue());
        // Browse writes the chosen path into both the field and the config object.
        assertEquals(chosen.toString(), ScreenshotGalleryConfig.getInstance().customScreenshotDir);
        game.click(GameDriver.widget(mc.screen, "Cancel"));
    }

    @Test
    void positionEditorPlacesThePauseMenuButton() throws Exception {
        ClothConfigScreen configScreen = openConfig();
        game.click(GameDriver.widget(mc.screen, "§eDrag & Drop..."));
        PositionEditorScreen editor = assertInstanceOf(PositionEditorScreen.class, mc.screen);
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        int w = editor.width;

        // Each drag starts 5 pixels inside the button's current corner so the press lands on it;
        // dropping near the top-right corner selects the top bar, right side.
        drag(config.getButtonX(w) + 5, editor.getEditorButtonY() + 5, w - 40, 20);   // top bar, right
        assertEquals(-1, config.buttonRow);
        assertEquals(1, config.buttonSide);
        // A drop at Y 150, right of the menu, lands on row 1.
        drag(config.getButtonX(w) + 5, editor.getEditorButtonY() + 5, w - 60, 150);  // row 1, right of the menu
        assertEquals(1, config.buttonRow);
        assertEquals(1, config.buttonSide);
        // Reset puts the button back at top bar, left side, offset 0.
        game.click(GameDriver.widget(editor, "Reset (Top Left)"));
        assertEquals(-1, config.buttonRow);
        assertEquals(0, config.buttonSide);
        assertEquals(0, config.buttonRowOffset);
        drag(config.getButtonX(w) + 5, editor.getEditorButtonY() + 5, 35, 145);      // row 1, left of the menu
        assertEquals(1, config.buttonRow);
        assertEquals(0, config.buttonSide);
        game.click(GameDriver.widget(editor, "Style: Normal"));
        assertTrue(config.squareButton);

        game.click(GameDriver.widget(editor, "Done"));
        // Done returns to the same config screen and has already saved, so Cancel afterwards does
        // not undo the editor's changes.
        assertEquals(configScreen, mc.screen);
        JsonObject saved = saved();
        assertEquals(1, saved.get("buttonRow").getAsInt());
        assertTrue(saved.get("squareButton").getAsBoolean());
        game.click(GameDriver.widget(mc.screen, "Cancel"));

        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
        game.key(256);
        // With squareButton on, the pause-menu button is a sprite icon, found here by its full
        // label.
        AbstractWidget button = GameDriver.widget(mc.screen, "Screenshot Gallery");
        assertInstanceOf(SpriteIconButton.class, button);
        assertEquals(config.getButtonX(mc.screen.width), button.getX());
        AbstractWidget secondRow = GameDriver.widget(mc.screen, "Advancements");
        // Row 1 lines up with the Advancements button.
        assertEquals(secondRow.getY(), button.getY());
    }

    /**
     * Holds the left button at the start point, moves through the midpoint so the screen sees a
     * drag before the end point, then releases. Window events take pixels, so GUI coordinates are
     * multiplied by the GUI scale; in onPress the arguments after the window are the button (0 =
     * left), the action (1 press, 0 release) and the modifiers.
     */
    void drag(int fromX, int fromY, int toX, int toY) {
        int s = mc.getWindow().getGuiScale();
        game.moveTo(fromX, fromY);
        mc.mouseHandler.onPress(1L, 0, 1, 0);
        mc.mouseHandler.onMove(1L, (fromX + toX) / 2.0 * s, (fromY + toY) / 2.0 * s);
        mc.mouseHandler.onMove(1L, toX * s, toY * s);
        mc.mouseHandler.onPress(1L, 0, 0, 0);
        game.frames(1);
    }
}
