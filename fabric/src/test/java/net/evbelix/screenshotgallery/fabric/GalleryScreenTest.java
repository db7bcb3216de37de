/*
 * Drives GalleryScreen end to end on one Fabric boot. start enters a world once. Before every
 * test, reset closes any screen, deletes the files in the default screenshots folder, clears
 * favourites, restores the grid, metadata and folder settings, saves, and picks a fresh file-name
 * prefix. Helpers write solid-colour 64x36 PNGs with chosen ages and metadata sidecars, and
 * compute where each thumbnail is drawn from the column count. Tests then read pixels of the last
 * rendered frame, so the order of thumbnails is checked by colour. Context-menu items and buttons
 * are clicked by GUI position, and most checks wait through game.waitFor until the rendered frame
 * catches up.
 */
package net.evbelix.screenshotgallery.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.evbelix.screenshotgallery.util.ImageUtils;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.launch.GameDriver;

/** The gallery screen, opened by the G key or the pause-menu button on the Fabric start, driven with mouse and keys. */
class GalleryScreenTest {
    /**
     * GLFW key codes; CTRL is the left Control key.
     */
    static final int KEY_G = 71, ESC = 256, ENTER = 257, BACKSPACE = 259, DELETE = 261, RIGHT = 262, LEFT = 263,
            DOWN = 264, HOME = 268, END = 269, CTRL = 341, KEY_A = 65, KEY_V = 86;
    /**
     * Plain 24-bit colours; pixel masks off alpha so they compare directly.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;
    static Path gameDir;
    static File shots;
    static GameDriver game;
    static Minecraft mc;
    static ScreenshotGalleryConfig config;
    /**
     * Feeds prefix so that no test reuses a file name an earlier test wrote.
     */
    static int run;
    String prefix;

    @BeforeAll
    static void start() throws Exception {
        gameDir = Files.createTempDirectory("gallery-game");
        shots = gameDir.resolve("screenshots").toFile();
        mc = KnotClient.boot(gameDir.toFile());
        game = new GameDriver(mc);
        config = ScreenshotGalleryConfig.getInstance();
        game.click(GameDriver.widget(mc.screen, "Singleplayer"));
    }

    @BeforeEach
    void reset() throws Exception {
        mc.setScreen(null);
        File[] old = shots.listFiles();
        // Only files are deleted; subfolders such as exported stay.
        if (old != null) for (File f : old) if (f.isFile()) Files.delete(f.toPath());
        shots.mkdirs();
        config.favorites.clear();
        config.showMetadata = true;
        config.gridSize = ScreenshotGalleryConfig.GridSize.MEDIUM;
        config.customScreenshotDir = "";
        config.save();
        // For example the third test's files start with "t2_".
        prefix = "t" + (run++) + "_";
    }

    // ---- helpers ----

    File png(String name, int rgb, long age) throws Exception {
        return png(shots, name, rgb, age);
    }

    File png(File dir, String name, int rgb, long age) throws Exception {
        BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, 64, 36);
        g.dispose();
        File f = new File(dir, prefix + name + ".png");
        ImageIO.write(img, "png", f);
        // Age counts minutes back from a fixed base time, so a larger age means an older file: age
        // 1 sorts before age 30 under newest first.
        f.setLastModified(1_700_000_000_000L - age * 60_000L);
        return f;
    }

    File meta(String name, double x, double y, double z, long seed) throws Exception {
        File f = new File(shots, prefix + name + ".meta.json");
        // Yaw, pitch, biome, dimension and world name are fixed; only position and seed vary per
        // call.
        Files.writeString(f.toPath(), "{\"x\": " + x + ", \"y\": " + y + ", \"z\": " + z + ", \"yaw\": 90.0, \"pitch\": 10.0,"
                + " \"biome\": \"minecraft:forest\", \"dimension\": \"minecraft:the_nether\", \"worldName\": \"Home\","
                + " \"timestamp\": 0, \"seed\": " + seed + "}");
        return f;
    }

    GalleryScreen openWithKey(int expected) {
        game.key(KEY_G);
        GalleryScreen gallery = assertInstanceOf(GalleryScreen.class, mc.screen);
        waitForCount(expected);
        return gallery;
    }

    void waitForCount(int n) {
        // Matches "1 screenshot" for one and "n screenshots" otherwise, the wording of the
        // gallery's count line.
        game.waitFor(n + " screenshots listed", () -> text().contains(n + " screenshot" + (n == 1 ? "" : "s")));
    }

    List<String> text() { return mc.getLastFrameText(); }

    int pixel(int guiX, int guiY) {
        int s = mc.getWindow().getGuiScale();
        // The GUI point is scaled to window pixels and moved 1 pixel in, so the sample falls
        // inside the scaled pixel rather than on its edge.
        return mc.getLastFrame().getRGB(guiX * s + 1, guiY * s + 1) & 0xFFFFFF;
    }

    /**
     * Grid width minus 10-pixel margins on both sides and 6-pixel gaps, split over the columns: at
     * width 640 with 4 columns, (640 - 20 - 18) / 4 = 150, and thumbH is 150 * 10 / 16 = 93.
     */
    int thumbW() { int c = config.getColumns(); return (mc.screen.width - 20 - 6 * (c - 1)) / c; }
    int thumbH() { return thumbW() * 10 / 16; }
    /**
     * Samples each cell at half its width and a third of its height below the 46-pixel header;
     * cell 0 at width 640 is (85, 77).
     */
    int cellX(int i) { return 10 + (i % config.getColumns()) * (thumbW() + 6) + thumbW() / 2; }
    int cellY(int i) { return 46 + (i / config.getColumns()) * (thumbH() + 6) + thumbH() / 3; }

    int cellColor(int i) { return pixel(cellX(i), cellY(i)); }

    void waitForCells(int... colors) {
        game.waitFor("thumbnails", () -> {
            for (int i = 0; i < colors.length; i++) if (cellColor(i) != colors[i]) return false;
            return true;
        });
    }

    void clickCell(int i, int button) { game.click(cellX(i), cellY(i), button); }

    /** Right-clicks at (x, y), then clicks item i of the context menu laid out from there. */
    void menu(int x, int y, int item) {
        game.click(x, y, 1);
        // The menu top is clamped between 48 and height - 117, matching where the gallery draws
        // it. Items are 20 apart from top + 12, and the fifth item sits 9 lower. For a click at y
        // 100 on a 360-high screen, item 3 is at 172.
        int top = Math.max(48, Math.min(y, mc.screen.height - 117));
        game.click(x + 10, top + 12 + 20 * item + (item == 4 ? 9 : 0), 0);
    }

    void cellMenu(int cell, int item) { menu(cellX(cell), cellY(cell), item); }

    static Clipboard clipboard() { return Toolkit.getDefaultToolkit().getSystemClipboard(); }

    static String clipboardText() throws Exception { return (String) clipboard().getData(DataFlavor.stringFlavor); }

    void setClipboard(String s) { clipboard().setContents(new StringSelection(s), null); }

    /**
     * Modifier 2 is GLFW's Control bit, sent with both the press and the release.
     */
    void ctrl(boolean down) { mc.keyboardHandler.keyPress(1L, CTRL, 0, down ? 1 : 0, 2); }

    void openViewer(int i, String expectedName) {
        clickCell(i, 0);
        // The viewer is recognised by the file name appearing in the frame text.
        game.waitFor("viewer of " + expectedName, () -> text().contains(expectedName));
    }

    // ---- grid ----

    @Test
    void gridListsPngsFavouritesFirstWithRealThumbnails() throws Exception {
        png("old", RED, 30);
        png("new", GREEN, 1);
        png("fav", BLUE, 60);
        Files.writeString(new File(shots, "notes.txt").toPath(), "not a screenshot");
        // The favourite is listed first despite being the oldest, then the rest newest first:
        // BLUE, GREEN, RED; notes.txt is not counted.
        config.favorites.add(prefix + "fav.png");
        openWithKey(3);
        waitForCells(BLUE, GREEN, RED);
    }

    @Test
    void customFolderIsListedWhenReadableAndColumnsFollowTheLayout() throws Exception {
        png("default", RED, 1);
        File custom = Files.createDirectories(gameDir.resolve("elsewhere")).toFile();
        // c0 to c2 are green and c3 blue, aged 0 to 3 so they list in that order.
        for (int i = 0; i < 4; i++) png(custom, "c" + i, i < 3 ? GREEN : BLUE, i);
        config.customScreenshotDir = custom.getPath();
        config.gridSize = ScreenshotGalleryConfig.GridSize.LARGE;
        openWithKey(4);
        // LARGE uses three columns.
        waitForCells(GREEN, GREEN, GREEN, BLUE); // the fourth starts the second row of three
        game.key(ESC);

        // An unreadable custom folder falls back to the default folder with its single red
        // picture.
        config.customScreenshotDir = gameDir.resolve("missing").toString();
        openWithKey(1);
        waitForCells(RED);
        game.key(ESC);
        // Set back so later tests list the default folder.
        config.customScreenshotDir = "";
    }

    @Test
    void emptyFolderShowsTheEmptyState() {
        openWithKey(0);
        assertTrue(text().contains("No screenshots yet"));
        assertTrue(text().contains("Press F2 to take one"));
    }

    @Test
    void wheelAndScrollbarClickScrollTheGrid() throws Exception {
        // The four newest pictures are red, so the first row turns green once the grid scrolls.
        int[] colors = new int[24];
        for (int i = 0; i < 24; i++) {
            colors[i] = i < 4 ? RED : GREEN;
            png(String.format("s%02d", i), colors[i], i);
        }
        openWithKey(24);
        waitForCells(RED, RED, RED, RED);
        // Window pixel coordinates; the pointer must be over the grid for the wheel to scroll it.
        mc.mouseHandler.onMove(1L, 600, 400);
        mc.mouseHandler.onScroll(1L, 0, -3);
        game.waitFor("scrolled by the wheel", () -> cellColor(0) != RED);

        mc.setScreen(null);
        openWithKey(24);
        waitForCells(RED);
        // A click near the right edge hits the scrollbar track below its thumb.
        game.click(636, 300, 0);
        game.waitFor("scrolled by the scrollbar", () -> cellColor(0) != RED);
    }

    // ---- sort ----

    @Test
    void sortButtonCyclesTheFourOrders() throws Exception {
        // Ages make newest first read a, b, c (GREEN, RED, BLUE), which A–Z gives again; oldest
        // first and Z–A both read BLUE, RED, GREEN.
        png("b", RED, 2);
        png("a", GREEN, 1);
        png("c", BLUE, 3);
        openWithKey(3);
        waitForCells(GREEN, RED, BLUE);
        // The sort button sits at (570, 20); each click moves to the next of the four orders.
        game.click(570, 20, 0);
        game.waitFor("oldest first", () -> text().contains("↕ Oldest First") && cellColor(0) == BLUE);
        waitForCells(BLUE, RED, GREEN);
        game.click(570, 20, 0);
        game.waitFor("A-Z", () -> text().contains("↕ A–Z"));
        waitForCells(GREEN, RED, BLUE);
        game.click(570, 20, 0);
        game.waitFor("Z-A", () -> text().contains("↕ Z–A"));
        waitForCells(BLUE, RED, GREEN);
        game.click(570, 20, 0);
        game.waitFor("newest first", () -> text().contains("↕ Newest First"));
        waitForCells(GREEN, RED, BLUE);
    }

    // ---- search ----

    @Test
    void searchFiltersByNameAndEscUnfocusesBeforeClosing() throws Exception {
        png("castle", RED, 1);
        png("cave", GREEN, 2);
        png("beach", BLUE, 3);
        // Escape opens the pause menu, so the gallery is reached through its button this time.
        game.key(ESC);
        Screen pause = mc.screen;
        game.click(GameDriver.widget(pause, "Gallery"));
        waitForCount(3);
        // Clicking at (300, 20) focuses the search field.
        game.click(300, 20, 0);
        // Matching ignores case: "CA" matches castle and cave, "CAs" only castle, and after two
        // Backspaces "C" matches all three, since beach contains a c.
        game.type("CA");
        game.waitFor("two matches", () -> text().contains("2 screenshots"));
        game.type("s");
        game.waitFor("one match", () -> text().contains("1 screenshot"));
        waitForCells(RED);
        game.key(BACKSPACE);
        game.key(BACKSPACE);
        game.waitFor("back to all", () -> text().contains("3 screenshots"));
        // With the field focused, the first Escape only unfocuses it; the second closes the
        // gallery back to the pause menu.
        game.key(ESC);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        game.key(ESC);
        assertSame(pause, mc.screen);
    }

    // ---- keyboard ----

    @Test
    void arrowsMoveTheFocusEnterOpensEscClosesViewerThenScreen() throws Exception {
        // Ages 0 to 5 list k0 to k5 in four columns, so from the first cell RIGHT gives k1, DOWN
        // k5 and LEFT k4.
        for (int i = 0; i < 6; i++) png("k" + i, RED, i);
        openWithKey(6);
        game.key(RIGHT);
        game.key(DOWN);
        game.key(LEFT);
        game.key(ENTER);
        game.waitFor("viewer of k4", () -> text().contains(prefix + "k4.png"));
        // The first Escape closes the viewer back to the grid, the second closes the gallery.
        game.key(ESC);
        assertTrue(text().contains("6 screenshots"));
        game.key(ESC);
        assertNull(mc.screen);
    }

    // ---- viewer ----

    @Test
    void viewerNavigatesWithWrapShowsMetadataAndCopiesTheSeed() throws Exception {
        png("v0", RED, 0);
        png("v1", GREEN, 1);
        png("v2", BLUE, 2);
        meta("v1", 12.5, 70, -3.25, 424242L);
        openWithKey(3);
        openViewer(0, prefix + "v0.png");
        // The centre of the viewer shows the first picture at full size.
        game.waitFor("full-size picture", () -> pixel(320, 150) == RED);
        // LEFT from the first picture wraps to the last, v2.
        game.key(LEFT);
        game.waitFor("wrapped to the last", () -> text().contains(prefix + "v2.png"));
        game.key(RIGHT);
        game.key(RIGHT);
        game.waitFor("v1", () -> text().contains(prefix + "v1.png"));
        // Coordinates are shown with two decimals and angles with one.
        assertTrue(text().contains("X: 12.50  Y: 70.00  Z: -3.25  ·  Yaw 90.0°  Pitch 10.0°"));
        // Resource namespaces are dropped from the dimension and biome.
        assertTrue(text().contains("the_nether · forest · Home"));
        assertTrue(text().contains("Seed: 424242"));

        // Clicking the seed line copies the bare seed number.
        game.click(20, 310, 0);
        assertEquals("424242", clipboardText());

        game.click(30, 155, 0); // ‹ arrow
        game.waitFor("v0 again", () -> text().contains(prefix + "v0.png"));
        game.click(610, 155, 0); // › arrow
        game.waitFor("v1 again", () -> text().contains(prefix + "v1.png"));

        game.click(20, 12, 0); // metadata toggle
        assertFalse(config.showMetadata);
        // The toggle saves the config immediately, without leaving the viewer.
        assertTrue(Files.readString(gameDir.resolve("config/screenshotgallery.json")).contains("\"showMetadata\": false"));
        game.frames(1);
        assertFalse(text().contains("Seed: 424242"));

        game.click(320, 334, 0); // Back to Gallery
        assertTrue(text().contains("3 screenshots"));
    }

    @Test
    void viewerFollowsTheSearchResultsAfterAFavouriteReloadsTheList() throws Exception {
        png("beach", RED, 0);
        png("cave1", GREEN, 1);
        png("cave2", BLUE, 2);
        png("cave3", YELLOW, 3);
        config.favorites.add(prefix + "beach.png");
        openWithKey(4);
        game.click(300, 20, 0);
        game.type("cave");
        game.waitFor("three matches", () -> text().contains("3 screenshots"));
        openViewer(1, prefix + "cave2.png");
        // After favouriting, the whole list is beach, cave2, cave1, cave3, so the search results
        // become cave2, cave1, cave3 and the viewer must follow cave2 to position 1.
        menu(100, 100, 3); // favourite: cave2 now leads the results, after beach in the whole list
        game.waitFor("first of the results", () -> text().contains("1 / 3"));
        game.key(RIGHT);
        game.waitFor("the next result", () -> text().contains(prefix + "cave1.png"));
    }

    // ---- gallery context menu ----

    @Test
    void galleryMenuCopiesPathAndTpFavouritesOpensFolderAndDeletes() throws Exception {
        File a = png("a", RED, 1);
        File b = png("b", GREEN, 2);
        File bMeta = meta("b", 1, 64, 2.5, 7L);
        openWithKey(2);
        waitForCells(RED, GREEN);

        // Grid menu items: 0 open folder, 1 copy path, 2 copy teleport command, 3 favourite, 4
        // delete.
        cellMenu(1, 1);
        assertEquals(b.getAbsolutePath(), clipboardText());
        cellMenu(1, 2);
        // Built from b's sidecar: coordinates with two decimals, then yaw and pitch with one.
        assertEquals("/tp @s 1.00 64.00 2.50 90.0 10.0", clipboardText());
        cellMenu(1, 0);
        // OPEN_LOG names a file where the test environment's opener records what it was asked to
        // open.
        game.waitFor("the opener", () -> opened().contains(shots.getAbsolutePath()));

        cellMenu(1, 3);
        assertEquals(Set.of(b.getName()), config.favorites);
        assertTrue(Files.readString(gameDir.resolve("config/screenshotgallery.json")).contains(b.getName()));
        // The favourite b now leads the grid.
        waitForCells(GREEN, RED);

        // Cell 0 is now b, and confirming deletes its sidecar along with it.
        cellMenu(0, 4);
        assertTrue(text().contains("Delete screenshot?"));
        game.key(ENTER);
        waitForCount(1);
        assertFalse(b.exists());
        assertFalse(bMeta.exists());
        assertTrue(a.exists());
    }

    /**
     * An empty string while the log does not exist yet lets waitFor keep polling instead of
     * failing.
     */
    static String opened() {
        try {
            return Files.readString(Path.of(System.getenv("OPEN_LOG")));
        } catch (Exception e) {
            return "";
        }
    }

    // ---- folder button ----

    @Test
    void folderButtonHandsTheFolderToTheOpener() {
        openWithKey(0);
        // The folder button sits at (48, 20), and the opener must receive the screenshots folder
        // itself on a line of its own.
        game.click(48, 20, 0);
        game.waitFor("the opener", () -> opened().lines().anyMatch(l -> l.equals(shots.getAbsolutePath())));
    }

    // ---- viewer context menu ----

    @Test
    void viewerMenuCopiesTheImageAndTpAndFavourites() throws Exception {
        png("img", BLUE, 1);
        meta("img", -5, 80, 9, 1L);
        openWithKey(1);
        openViewer(0, prefix + "img.png");
        // Text on the clipboard first ensures that the image found afterwards came from the menu.
        setClipboard("before");
        // Viewer menu items: 0 copy image, 1 copy teleport command, 2 rename, 3 favourite, 4
        // delete.
        menu(100, 100, 0);
        game.waitFor("image on the clipboard", () -> clipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
        BufferedImage copied = (BufferedImage) clipboard().getData(DataFlavor.imageFlavor);
        assertEquals(64, copied.getWidth());
        assertEquals(BLUE, copied.getRGB(10, 10) & 0xFFFFFF);

        menu(100, 100, 1);
        assertEquals("/tp @s -5.00 80.00 9.00 90.0 10.0", clipboardText());
        // Item 3 toggles: the first click adds the favourite, the second removes it.
        menu(100, 100, 3);
        assertEquals(Set.of(prefix + "img.png"), config.favorites);
        menu(100, 100, 3);
        assertTrue(config.favorites.isEmpty());
    }

    @Test
    void deletingTheOpenPictureReturnsToTheGrid() throws Exception {
        File a = png("a", RED, 1);
        png("b", GREEN, 2);
        openWithKey(2);
        openViewer(0, a.getName());
        menu(100, 100, 4);
        assertTrue(text().contains("Delete screenshot?"));
        // Escape cancels the confirmation and keeps the file.
        game.key(ESC);
        assertTrue(a.exists());
        menu(100, 100, 4);
        game.key(ENTER);
        waitForCount(1);
        assertFalse(a.exists());
        // After the delete the viewer closes and the grid shows the remaining picture.
        waitForCells(GREEN);
    }

    // ---- rename ----

    @Test
    void renameEditsTheNameAndMovesSidecarAndFavourite() throws Exception {
        File shot = png("shot", RED, 1);
        File sidecar = meta("shot", 1, 2, 3, 4L);
        png("castle", GREEN, 2);
        config.favorites.add(shot.getName());
        openWithKey(2);
        openViewer(0, shot.getName());
        menu(100, 100, 2);
        assertTrue(text().contains("✏ Rename Screenshot"));

        // Control+A selects the whole name so the typed x replaces it.
        ctrl(true);
        game.key(KEY_A, 2);
        ctrl(false);
        game.type("x");               // replaces the whole name
        game.key(HOME);
        setClipboard("my:cas/tle");
        ctrl(true);
        game.key(KEY_V, 2);           // pasted without forbidden characters, at the caret
        ctrl(false);
        game.key(END);
        game.key(BACKSPACE);          // drops the "x"
        game.key(HOME);
        game.key(DELETE);             // drops the "m"
        // The caret is at the start, so this leaves prefix + "mycastle".
        game.type(prefix + "m");
        game.key(ENTER);
        File renamed = new File(shots, prefix + "mycastle.png");
        game.waitFor("renamed", renamed::exists);
        assertFalse(shot.exists());
        assertFalse(sidecar.exists());
        // The sidecar is renamed along with the picture, and the favourite entry follows the new
        // name.
        assertTrue(new File(shots, prefix + "mycastle.meta.json").exists());
        assertEquals(Set.of(renamed.getName()), config.favorites);

        menu(100, 100, 2);
        ctrl(true);
        game.key(KEY_A, 2);
        ctrl(false);
        game.key(BACKSPACE);
        game.key(ENTER);
        // An empty name is refused with a message instead of renaming.
        assertTrue(text().contains("✖ Name cannot be empty"));
        game.key(ESC);
        assertTrue(renamed.exists());

        menu(100, 100, 2);
        ctrl(true);
        game.key(KEY_A, 2);
        ctrl(false);
        game.type(prefix + "castle");
        game.key(ENTER);
        // The prefix + "castle" name is taken, so the rename gets a " (1)" suffix.
        game.waitFor("renamed beside the taken name", () -> new File(shots, prefix + "castle (1).png").exists());
    }

    // ---- multi-select ----

    @Test
    void selectModeAndCtrlClickActOnAllMarked() throws Exception {
        File a = png("a", RED, 1);
        File b = png("b", GREEN, 2);
        File c = png("c", BLUE, 3);
        openWithKey(3);
        waitForCells(RED, GREEN, BLUE);

        // Control-clicks mark cells without opening the viewer.
        ctrl(true);
        clickCell(0, 0);
        clickCell(2, 0);
        ctrl(false);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        // The action bar centres two buttons, each 20 wider than its label, 12 apart, around x 320
        // at y 340; favX is the left edge of the Favourite button.
        int dw = mc.font.width("Delete (2)") + 20, fw = mc.font.width("★ Favourite") + 20;
        int favX = 320 - (dw + 12 + fw) / 2 + dw + 12;
        game.click(favX + fw / 2, 340, 0);
        assertEquals(Set.of(a.getName(), c.getName()), config.favorites);
        // Favourites a and c move first, a before c by age, so cells read RED, BLUE, GREEN.
        waitForCells(RED, BLUE, GREEN);

        // With select mode on, plain clicks mark cells; cells 1 and 2 are now c and b.
        game.click(133, 20, 0);      // Select: ON
        assertTrue(text().contains("Select: ON"));
        clickCell(1, 0);
        clickCell(2, 0);
        assertTrue(text().contains("Delete (2)"));
        int delX = 320 - (dw + 12 + fw) / 2;
        game.click(delX + dw / 2, 340, 0);
        assertTrue(text().contains("Delete 2 screenshots?"));
        game.key(ENTER);
        waitForCount(1);
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertFalse(c.exists());
    }

    // ---- bulk copy ----

    @Test
    void bulkCopyPutsTheFilesOnTheClipboardAsAFileList() throws Exception {
        // Unlike the headless test, a working clipboard gets the file list and no exported folder
        // is made.
        File a = png("a", RED, 1);
        File b = png("b", GREEN, 2);
        setClipboard("before");
        ImageUtils.bulkCopyImages(List.of(a, b), gameDir.toFile());
        game.waitFor("file list", () -> clipboard().isDataFlavorAvailable(DataFlavor.javaFileListFlavor));
        assertEquals(List.of(a, b), clipboard().getData(DataFlavor.javaFileListFlavor));
        assertFalse(new File(shots, "exported").exists());
    }
}
