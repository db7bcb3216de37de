/*
 * Shows the PNG files of the game directory's screenshots folder as a scrollable thumbnail grid
 * and as a single-image view with buttons and metadata, with the mode held by selectedImage: null
 * means grid, non-null means one image. loadScreenshots lists the files, reads their metadata and
 * sorts them off the main thread, then hands the results back through field_22787.execute. There
 * applyFilter narrows them by the search text, recomputes the scroll limit and row index, and
 * starts texture loads. Textures load asynchronously through getOrLoadTexture into a 40-entry
 * access-ordered cache that releases evicted textures, and render polls that cache each frame.
 * Each change of mode, selection or rename state calls method_25426 again, which rebuilds the
 * widgets for the current mode.
 */
package net.evbelix.screenshotgallery.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.util.ImageUtils;
import net.evbelix.screenshotgallery.util.ScreenshotMetadata;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state below is changed from render, input and widget callbacks, and from the runnables that
 * loadScreenshots and getOrLoadTexture post back through field_22787.
 */
public class GalleryScreen extends class_437 {
    private static final Logger LOGGER = LoggerFactory.getLogger(GalleryScreen.class);

    /**
     * Screen that the Back buttons and Escape in grid mode return to, via
     * field_22787.method_1507(parent).
     */
    private final class_437 parent;

    // ── Fullscreen state ─────────────────────────────────────────────────────
    private File selectedImage = null;
    /**
     * Texture id for selectedImage; stays null until its load finishes, and render keeps asking
     * getOrLoadTexture until it is set, only then switching to the fullscreen drawing.
     */
    private class_2960 selectedImageId = null;
    /**
     * Position of selectedImage in allScreenshots, not in the filtered list; used for the "n /
     * total" counter and wrapped by navigateImage; -1 until an image is opened.
     */
    private int selectedImageIndex = -1;

    // ── Screenshot lists ──────────────────────────────────────────────────────
    private File[] allScreenshots = new File[0];
    /**
     * Subset of allScreenshots whose names contain the search text; the grid, hit-testing,
     * keyboard focus and scroll limit all index into this array. With an empty query it is the
     * same array object as allScreenshots.
     */
    private File[] filteredScreenshots = new File[0];
    /**
     * Metadata per file, replaced wholesale on each loadScreenshots result; a file missing here
     * counts as having no metadata, which turns off Copy TP and hides coordinates.
     */
    private final Map<File, ScreenshotMetadata> metadataCache = new HashMap<>();

    // ── Bulk selection ────────────────────────────────────────────────────────
    private final Set<File> selectedImages = new HashSet<>();
    /**
     * When on, a plain click toggles selection instead of opening the image; holding Ctrl does the
     * same without this mode.
     */
    private boolean selectMode = false;

    // ── Keyboard focus for grid ───────────────────────────────────────────────
    private int focusedGridIndex = -1;

    // ── Notification ──────────────────────────────────────────────────────────
    private class_2561 notificationText = null;
    /**
     * Millisecond timestamp of the last showNotification; renderNotification fades the text in and
     * out against it.
     */
    private long notificationTime = 0;
    private static final long NOTIFICATION_VISIBLE_MS = 3000;



    // ── Search ────────────────────────────────────────────────────────────────
    private class_342 searchBox;
    /**
     * Kept outside the search box so the text survives the widget being recreated on every
     * method_25426 rebuild.
     */
    private String searchQuery = "";
    /**
     * Frames left before the filter runs; each keystroke resets it to SEARCH_DEBOUNCE_FRAMES, so
     * several characters typed within two frames filter only once.
     */
    private int searchDebounceFrames = 0;
    private static final int SEARCH_DEBOUNCE_FRAMES = 2;

    // ── Sort ──────────────────────────────────────────────────────────────────
    private enum SortMode {
        /**
         * Labels double as the sort button text; the button advances to the next constant by
         * ordinal and wraps from NAME_DESC back to DATE_DESC.
         */
        DATE_DESC("Newest First"),
        DATE_ASC("Oldest First"),
        NAME_ASC("A-Z"),
        NAME_DESC("Z-A");
        final String label;
        SortMode(String l) { label = l; }
    }
    /**
     * Read and copied at the start of loadScreenshots, so a press during a running sort applies
     * only to the next load.
     */
    private SortMode sortMode = SortMode.DATE_DESC;
    private class_4185 sortButton;

    // ── Layout ────────────────────────────────────────────────────────────────
    private static final int LIST_TOP           = 44;
    /**
     * LIST_TOP is where the grid starts below the top bar; BOTTOM_BAR_HEIGHT sizes the lower glass
     * bar, while FOOTER_MARGIN is what the scroll range keeps free below the grid, so the viewport
     * height is the screen height minus 94.
     */
    private static final int BOTTOM_BAR_HEIGHT  = 44;
    private static final int FOOTER_MARGIN      = 50;

    // ── Colors ────────────────────────────────────────────────────────────────
    private static final int ACCENT_CYAN        = 0xFF7EE8FC;
    /**
     * Colors are ARGB ints with alpha in the top byte; the fading code builds colors the same way,
     * shifting a 0–255 alpha left by 24 and OR-ing a 24-bit RGB value.
     */
    private static final int ACCENT_GOLD        = 0xFFD4A840;
    private static final int COLOR_BORDER_IDLE  = 0xFF2A2A2A;
    private static final int COLOR_BORDER_HOVER = 0xFF888888;
    private static final int COLOR_CARD_BG      = 0xFF141414;
    private static final int GLASS_BG           = 0xE0101010;
    private static final int GLASS_LINE         = 0x18FFFFFF;

    // ── LRU Handling ──────────────────────────────────────────────────────────
    private static final int MAX_TEXTURES = 40;
    /**
     * Loads in progress, keyed by file; getOrLoadTexture starts no second load while an entry is
     * present, and the completion callback removes it.
     */
    private final Map<File, CompletableFuture<Void>> loadingFutures = new HashMap<>();
    /**
     * Access-ordered LinkedHashMap (third constructor argument true), so each get moves the file
     * to the end and the eldest entry is the least recently used. When a put pushes the size above
     * MAX_TEXTURES, removeEldestEntry cancels any pending load for that file, asks
     * field_22787.method_1531() to release its texture via method_4615, and returns true so the
     * map drops it. A 41st texture therefore evicts the one used longest ago.
     */
    private final Map<File, class_2960> textureCache = new LinkedHashMap<>(MAX_TEXTURES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<File, class_2960> eldest) {
            if (size() > MAX_TEXTURES) {
                var future = loadingFutures.remove(eldest.getKey());
                if (future != null) future.cancel(true);
                if (field_22787 != null && field_22787.method_1531() != null)
                    field_22787.method_1531().method_4615(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    // ── Dimension cache ───────────────────────────────────────────────────────
    private final Map<File, Integer> imageWidthCache  = new HashMap<>();
    /**
     * Pixel sizes recorded when a texture finishes loading; renderFullscreenView takes the aspect
     * ratio from them and falls back to 16:9 until both are present.
     */
    private final Map<File, Integer> imageHeightCache = new HashMap<>();

    // ── Animation ─────────────────────────────────────────────────────────────
    private final AnimationManager animationManager = new AnimationManager();

    // ── Scroll ────────────────────────────────────────────────────────────────
    private float currentScrollOffset  = 0;
    /**
     * targetScrollOffset is where the wheel, scrollbar clicks and keyboard focus ask to be,
     * currentScrollOffset eases toward it each frame in renderGalleryView, and scrollVelocity adds
     * momentum that shrinks by SCROLL_FRICTION each frame.
     */
    private float targetScrollOffset   = 0;
    private float scrollVelocity       = 0;
    private static final float SCROLL_FRICTION = 0.85f;
    private static final float SCROLL_IMPULSE  = 45f;
    /**
     * Largest offset that still keeps content in view, computed in applyFilter; zero when
     * everything fits, which also hides the scrollbar and skips its click test.
     */
    private int maxScrollOffset = 0;

    // Scrollbar
    private float scrollbarAlpha = 0f;
    /**
     * Time of the last wheel or scrollbar interaction; the scrollbar stays visible for
     * SCROLLBAR_FADE_MS after it and then fades.
     */
    private long  lastScrollTime = 0;
    private static final long SCROLLBAR_FADE_MS = 1500;
    private static final int SCROLLBAR_WIDTH = 3;

    // ── Spatial index for hit-testing ─────────────────────────────────────────
    // Row → first screenshot index in that row
    private int[] rowFirstIndex;
    /**
     * Column count the index was built for; getHoveredFile rebuilds the index when the configured
     * count differs, since every row start is the row number times the columns.
     */
    private int   cachedColumns = -1;

    // ── Renaming ──────────────────────────────────────────────────────────────
    private class_342 renameField;
    /**
     * While true, Enter commits through finishRenaming, Escape cancels, and the arrow keys no
     * longer change images.
     */
    private boolean isRenaming = false;

    // ── Seed label bounds (for click detection) ───────────────────────────────
    private int seedLabelX1 = -1, seedLabelY1 = -1, seedLabelX2 = -1, seedLabelY2 = -1;
    /**
     * Seed and click rectangle of the seed label as last drawn by renderFullscreenView;
     * method_25402 copies the seed only inside this rectangle, and -1 bounds with seed 0 mean no
     * label.
     */
    private long seedValue = 0;

    // ─────────────────────────────────────────────────────────────────────────

    private int getColumns()   { return Math.max(1, ScreenshotGalleryConfig.getInstance().getColumns()); }
    /**
     * Thumbnail width divides the screen width, less 12 px of padding on each side and a 14 px gap
     * between columns, evenly; getColumns never returns less than 1, so the division is defined.
     * With width 854 and 4 columns: (854 - 24 - 42) / 4 = 197 wide, and getThumbHeight gives 197 *
     * 9 / 16 = 110 high.
     */
    private int getGap()       { return 14; }
    private int getSidePadding() { return 12; }
    private int getThumbWidth() { return (field_22789 - (getSidePadding() * 2) - (getGap() * (getColumns() - 1))) / getColumns(); }
    private int getThumbHeight(){ return getThumbWidth() * 9 / 16; }

    /**
     * Mouse position from the latest render call; the seed label hover test reads it.
     */
    private int lastMouseX, lastMouseY;

    // ═════════════════════════════════════════════════════════════════════════
    //  INIT
    // ═════════════════════════════════════════════════════════════════════════

    public GalleryScreen(class_437 parent) {
        super(class_2561.method_43470("Screenshot Gallery"));
        this.parent = parent;
    }

    /**
     * Picks the widget set for the current mode; the code calls it again after each change of
     * mode, selection or rename state, and both init paths call method_37067 before adding their
     * widgets.
     */
    @Override
    protected void method_25426() {
        if (selectedImage != null) initFullscreen();
        else initGallery();
    }

    private void initGallery() {
        method_37067();
        // bottomY places the bottom button row 28 px above the lower edge, inside the 44 px bottom
        // bar.
        int center = field_22789 / 2;
        int bottomY = field_22790 - 28;

        // Folder button: opens screenshots directory in OS file manager
        method_37063(class_4185.method_46430(class_2561.method_43470("Folder"), button ->
                openFileInDesktop(new File(field_22787.field_1697, "screenshots"))
        ).method_46434(15, 10, 60, 20).method_46431());

        // Select mode toggle
        method_37063(class_4185.method_46430(
                class_2561.method_43470(selectMode ? "Select: ON" : "Select Mode"), button -> {
            // Turning select mode off drops the selection, and the rebuild adds or removes the
            // bulk-action bar, which appears only while selectedImages is non-empty.
            selectMode = !selectMode;
            button.method_25355(class_2561.method_43470(selectMode ? "Select: ON" : "Select Mode"));
            if (!selectMode) selectedImages.clear();
            method_25426();
        }).method_46434(80, 10, 100, 20).method_46431());

        // Search box
        searchBox = new class_342(field_22793, center - 80, 10, 160, 20, class_2561.method_43470("Search..."));
        searchBox.method_1852(searchQuery);
        // A change only stores the text and starts the debounce; render calls applyFilter when the
        // counter reaches zero.
        searchBox.method_1863(text -> {
            searchQuery = text;
            searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
        });
        searchBox.method_47404(class_2561.method_43470("§8Search..."));
        method_37063(searchBox);

        // Sort button
        sortButton = class_4185.method_46430(class_2561.method_43470(sortMode.label), button -> {
            // Cycles through the four modes: NAME_DESC (ordinal 3) wraps to (3 + 1) % 4 = 0,
            // DATE_DESC. loadScreenshots then re-lists and re-sorts from disk rather than
            // reordering the current arrays.
            sortMode = SortMode.values()[(sortMode.ordinal() + 1) % SortMode.values().length];
            button.method_25355(class_2561.method_43470(sortMode.label));
            loadScreenshots();
        }).method_46434(field_22789 - 115, 10, 100, 20).method_46431();
        method_37063(sortButton);

        // Bulk actions bar
        if (!selectedImages.isEmpty()) {
            // Three 80 px slots with 10 px gaps are centred (260 px), but the Delete button is 100
            // px wide, so the row spans 280 px: Delete at startX, Favorite at startX + 110, Back
            // at startX + 200.
            int btnW = 80, gap = 10;
            int total = btnW * 3 + gap * 2;
            int startX = center - total / 2;
            method_37063(class_4185.method_46430(
                    class_2561.method_43470("Delete (" + selectedImages.size() + ")"),
                    button -> confirmBulkDelete()
            ).method_46434(startX, bottomY, btnW + 20, 20).method_46431());
            // Favorite flips each selected file and clears the selection, so the rebuild then
            // removes this bar.
            method_37063(class_4185.method_46430(class_2561.method_43470("Favorite"), button -> {
                bulkToggleFavorite(); method_25426();
            }).method_46434(startX + btnW + 20 + gap, bottomY, btnW, 20).method_46431());
            // Back here also empties the selection before switching to parent.
            method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
                selectedImages.clear();
                field_22787.method_1507(parent);
            }).method_46434(startX + (btnW + 20 + gap) + btnW + gap, bottomY, btnW, 20).method_46431());
        } else {
            method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button ->
                    field_22787.method_1507(parent)
            ).method_46434(center - 50, bottomY, 100, 20).method_46431());
        }

        // Every grid rebuild reloads from disk, so toggling select mode or a card's selection also
        // re-lists and re-sorts the folder.
        loadScreenshots();
    }

    private void initFullscreen() {
        method_37067();
        // Five 70 px buttons start 175 px left of centre, so the 350 px row is centred; y puts the
        // row 30 px above the bottom edge.
        int y = field_22790 - 30, center = field_22789 / 2, startX = center - 175;

        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button ->
                closeFullscreen()
        ).method_46434(startX, y, 70, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Copy"), button -> {
            ImageUtils.copyImageToClipboard(selectedImage);
            showNotification("§f✔ Copied to Clipboard!");
        }).method_46434(startX + 70, y, 70, 20).method_46431());

        // Teleport command button
        var tpMeta = selectedImage != null ? metadataCache.get(selectedImage) : null;
        // The command rounds the stored coordinates, e.g. x 10.6, y 64.2, z -3.5 gives "/tp 11 64
        // -3" (Math.round takes -3.5 up to -3). It is handed to
        // field_22787.field_1774.method_1455, and the notification then reports it copied.
        class_4185 tpBtn = class_4185.method_46430(class_2561.method_43470("Copy TP"), button -> {
            var m = metadataCache.get(selectedImage);
            if (m != null) {
                String cmd = "/tp " + Math.round(m.x) + " " + Math.round(m.y) + " " + Math.round(m.z);
                field_22787.field_1774.method_1455(cmd);
                showNotification("§f✔ Copied: " + cmd);
            }
        }).method_46434(startX + 140, y, 70, 20).method_46431();
        // With no metadata for the image the button is turned off through field_22763; the handler
        // also re-reads the metadata and does nothing if it is missing.
        if (tpMeta == null) tpBtn.field_22763 = false;
        method_37063(tpBtn);

        method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), button ->
                confirmDelete()
        ).method_46434(startX + 210, y, 70, 20).method_46431());

        // Rename
        method_37063(class_4185.method_46430(class_2561.method_43470("Rename"), button ->
                startRenaming()
        ).method_46434(startX + 280, y, 70, 20).method_46431());
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  DATA LOADING
    // ═════════════════════════════════════════════════════════════════════════

    private synchronized void loadScreenshots() {
        // Favourites and sort order as they are now: the sort below runs on another thread
        Set<String> favorites = new HashSet<>(ScreenshotGalleryConfig.getInstance().favorites);
        SortMode mode = sortMode;
        // runAsync without an executor runs on the common ForkJoin pool; listing, metadata parsing
        // and sorting happen there, and the fields change only inside the runnables posted through
        // field_22787.execute.
        CompletableFuture.runAsync(() -> {
            File dir = new File(field_22787.field_1697, "screenshots");
            // A missing screenshots folder empties the list and metadata instead of failing;
            // applyFilter then leads to the empty-state message.
            if (!dir.exists() || !dir.isDirectory()) {
                field_22787.execute(() -> { allScreenshots = new File[0]; metadataCache.clear(); applyFilter(); });
                return;
            }
            // Only names ending in .png, in any letter case, are listed; listFiles returns null on
            // an I/O error, which is treated below as an empty folder.
            File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".png"));
            if (files == null) files = new File[0];

            // Parse metadata on IO thread
            Map<File, ScreenshotMetadata> freshMeta = new HashMap<>();
            for (File f : files) {
                // Metadata is looked up by file name under the game directory
                // field_22787.field_1697; null results are left out of the map.
                ScreenshotMetadata m = ScreenshotMetadata.getMetadata(field_22787.field_1697, f.getName());
                if (m != null) freshMeta.put(f, m);
            }

            // Favourites come before all other files, and each group is ordered by the captured
            // mode. With DATE_DESC, a favourite from long ago still precedes a non-favourite from
            // today, and among non-favourites the larger lastModified comes first.
            Arrays.sort(files, (a, b) -> {
                // Favorites always first
                boolean fa = favorites.contains(a.getName());
                boolean fb = favorites.contains(b.getName());
                if (fa != fb) return fa ? -1 : 1;
                return switch (mode) {
                    case DATE_DESC -> Long.compare(b.lastModified(), a.lastModified());
                    case DATE_ASC  -> Long.compare(a.lastModified(), b.lastModified());
                    case NAME_ASC  -> a.getName().compareToIgnoreCase(b.getName());
                    case NAME_DESC -> b.getName().compareToIgnoreCase(a.getName());
                };
            });

            final File[] sorted = files;
            // Applies the results on field_22787's side rather than on the pool thread, together
            // with the metadata map they belong to.
            field_22787.execute(() -> {
                allScreenshots = sorted;
                metadataCache.clear();
                metadataCache.putAll(freshMeta);
                // Animation state is dropped for files no longer in the folder.
                animationManager.retainOnly(new HashSet<>(Arrays.asList(allScreenshots)));

                // Finds the position of an open image again after a rename, delete or re-sort; if
                // the file is gone, the old index stays.
                if (selectedImage != null) {
                    for (int i = 0; i < allScreenshots.length; i++) {
                        if (allScreenshots[i].equals(selectedImage)) { selectedImageIndex = i; break; }
                    }
                }
                applyFilter();
            });
        });
    }

    private void applyFilter() {
        // Case-insensitive substring match on file names; runs for each load result and when the
        // search debounce ends.
        String q = searchQuery.trim().toLowerCase();
        filteredScreenshots = q.isEmpty()
                ? allScreenshots
                : Arrays.stream(allScreenshots)
                .filter(f -> f.getName().toLowerCase().contains(q))
                .toArray(File[]::new);

        int cols = getColumns();
        // Ceiling division: 10 files in 4 columns give (10 + 3) / 4 = 3 rows. Each row takes
        // thumbnail height + 14 gap + 10, e.g. 110 + 24 = 134, so contentH = 402; with height 480
        // the view is 480 - 94 = 386, and maxScrollOffset = 16.
        int rowCount = (filteredScreenshots.length + cols - 1) / cols;
        int contentH = rowCount * (getThumbHeight() + getGap() + 10);
        int viewH = field_22790 - LIST_TOP - FOOTER_MARGIN;
        maxScrollOffset = Math.max(0, contentH - viewH);
        // Only lowers the target, so a shorter list does not leave the view past its end;
        // currentScrollOffset is clamped on the next frame.
        targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);

        rebuildSpatialIndex();
        // Keeps focus inside the new list; an empty list sets it to -1, meaning no focus.
        if (focusedGridIndex >= filteredScreenshots.length) focusedGridIndex = filteredScreenshots.length - 1;

        // Prioritize visible textures
        scheduleViewportPriorityLoads();
    }

    /** Spatial index: row → first slot index. */
    private void rebuildSpatialIndex() {
        int cols = getColumns();
        int rows = (filteredScreenshots.length + cols - 1) / cols;
        rowFirstIndex = new int[rows];
        // Every row starts at row * cols because all rows but possibly the last are full;
        // getHoveredFile bounds the last row by the array length.
        for (int r = 0; r < rows; r++) rowFirstIndex[r] = r * cols;
        cachedColumns = cols;
    }

    /**
     * Starts loading all missing textures, nearest to the center of the
     * current viewport first.
     */
    private void scheduleViewportPriorityLoads() {
        int cellH = getThumbHeight() + getGap() + 10;
        // Content coordinate of the viewport's middle: the scroll offset plus half the height
        // below LIST_TOP.
        int viewportCenter = (int) currentScrollOffset + (field_22790 - LIST_TOP) / 2;
        int cols = getColumns();

        // Sort slot indices by proximity to viewport center
        List<File> ordered = new ArrayList<>(Arrays.asList(filteredScreenshots));
        // Orders files by the distance between their row's centre and the viewport centre, so
        // files in one row tie; indexOf scans the array for each comparison. Example with cellH
        // 134, offset 0 and height 480, centre 218: row 1 centres at 44 + 134 + 67 = 245 (distance
        // 27) and sorts before row 0 at 111 (distance 107).
        ordered.sort((a, b) -> {
            int idxA = indexOf(filteredScreenshots, a);
            int idxB = indexOf(filteredScreenshots, b);
            int centerA = LIST_TOP + (idxA / cols) * cellH + cellH / 2;
            int centerB = LIST_TOP + (idxB / cols) * cellH + cellH / 2;
            return Integer.compare(Math.abs(centerA - viewportCenter), Math.abs(centerB - viewportCenter));
        });
        // Fire loads in order of distance
        for (File f : ordered) {
            // Skips files already cached or loading; every other file in the filtered list gets a
            // load started, nearest first.
            if (!textureCache.containsKey(f) && !loadingFutures.containsKey(f))
                getOrLoadTexture(f);
        }
    }

    /**
     * Linear scan using equals; returns -1 when absent.
     */
    private static int indexOf(File[] arr, File f) {
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(f)) return i;
        return -1;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  RENDER
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Debounced search
        if (searchDebounceFrames > 0) {
            // Counts down once per rendered frame; the filter runs on the frame the counter
            // reaches zero, not on each keystroke.
            searchDebounceFrames--;
            if (searchDebounceFrames == 0) applyFilter();
        }

        // Translucent backdrop over the whole screen, drawn under everything else.
        context.method_25294(0, 0, field_22789, field_22790, 0xD00A0A0F);
        lastMouseX = mouseX; lastMouseY = mouseY;

        // Pick up the texture once it has finished loading, and load it again once it was released
        if (selectedImage != null && selectedImageId == null) selectedImageId = getOrLoadTexture(selectedImage);

        // Fullscreen drawing starts only once a texture id exists; until then the grid renders as
        // usual under the fullscreen buttons. The grid behind the image gets mouse -1, -1 so no
        // card shows hover, and a 0xCC black layer then dims it.
        if (selectedImage != null && selectedImageId != null) {
            renderGalleryView(context, -1, -1, delta);
            context.method_25294(0, 0, field_22789, field_22790, 0xCC000000);
            renderFullscreenView(context, mouseX, mouseY, delta);
        } else {
            renderGalleryView(context, mouseX, mouseY, delta);
            renderGalleryTitle(context);
            renderScrollbar(context);
        }

        // Widgets are drawn after the custom content, so the buttons and the search box sit on top
        // of the glass bars; the notification comes last, above them.
        super.method_25394(context, mouseX, mouseY, delta);
        renderNotification(context, delta);
    }

    private void renderGalleryTitle(class_332 ctx) {
        // The count reflects the filtered list, so it drops while a search is active.
        String title = "Gallery (" + filteredScreenshots.length + ")";
        int cx = field_22789 / 2, ty = 16;
        int tw = field_22793.method_1727(title);
        ctx.method_25303(field_22793, title, cx - tw / 2, ty, 0xFFCCCCCC);
        ctx.method_25294(cx - 40, ty + 13, cx + 40, ty + 14, GLASS_LINE);
    }

    private void renderGalleryView(class_332 context, int mouseX, int mouseY, float delta) {
        // Velocity decays by 15% per frame and is added to the offset, then the offset closes a
        // share of the gap to the target: 0.18 when delta * 60 is 1, capped at 0.54. E.g. current
        // 0, target 100, velocity 0: 18 on the next frame, then 32.76. The result is clamped to
        // 0..maxScrollOffset.
        scrollVelocity *= SCROLL_FRICTION;
        currentScrollOffset += scrollVelocity;
        currentScrollOffset += (targetScrollOffset - currentScrollOffset) * (0.18f * Math.min(delta * 60f, 3f));
        currentScrollOffset = Math.max(0, Math.min(maxScrollOffset, currentScrollOffset));

        // Null or empty both draw the empty-state message and the bars, and no cards.
        if (filteredScreenshots == null || filteredScreenshots.length == 0) {
            renderEmptyState(context);
            renderGlassBars(context);
            return;
        }

        int cellW = getThumbWidth();
        int cellH = getThumbHeight();
        int gap   = getGap();
        int startX = getSidePadding();
        var favorites = ScreenshotGalleryConfig.getInstance().favorites;

        for (int i = 0; i < filteredScreenshots.length; i++) {
            File file = filteredScreenshots[i];
            int row = i / getColumns(), col = i % getColumns();
            int imgX = startX + col * (cellW + gap);
            // Rows sit thumbnail height + gap + 10 apart; applyFilter, getHoveredFile,
            // scrollToFocused and scheduleViewportPriorityLoads use the same row height, so they
            // have to stay in step with this layout.
            int imgY = LIST_TOP + row * (cellH + gap + 10) - (int) currentScrollOffset;

            // Skips cards wholly outside the grid band, with 20 px of slack above LIST_TOP;
            // skipped cards get no animation update and no texture request.
            if (imgY + cellH < LIST_TOP - 20 || imgY > field_22790 - LIST_TOP) continue;

            // Hover counts only inside the grid band, so a pointer over the top bar cannot hover a
            // card scrolled beneath it.
            boolean mouseInGrid = mouseY >= LIST_TOP && mouseY < field_22790 - LIST_TOP;
            boolean hovered    = mouseX >= imgX && mouseX <= imgX + cellW &&
                    mouseY >= imgY && mouseY <= imgY + cellH &&
                    mouseInGrid;
            boolean isFocused  = (i == focusedGridIndex);
            boolean isSelected = selectedImages.contains(file);

            // Keyboard focus drives the same hover animation as the pointer, and the shake offset
            // moves the whole card.
            animationManager.update(file, hovered || isFocused, isSelected, delta);
            float hAnim = animationManager.ease(animationManager.getHover(file));
            float sAnim = animationManager.easeSpring(animationManager.getSelection(file), 1.5f);
            AnimationManager.ShakeOffset shake = animationManager.getShakeOffset(file);

            int sW = cellW, sH = cellH;
            int sX = imgX + Math.round(shake.x);
            int sY = imgY + Math.round(shake.y);

            // Called every frame for each visible card: returns the cached id, which refreshes its
            // LRU position, or null while loading.
            class_2960 texId = getOrLoadTexture(file);

            // Border
            int borderColor = isSelected ? ACCENT_CYAN
                    : (hovered || isFocused) ? COLOR_BORDER_HOVER : COLOR_BORDER_IDLE;
            // The border is a rectangle 1 px larger on each side, drawn before the image so only
            // its rim shows; selection (cyan) wins over hover or focus.
            context.method_25294(sX - 1, sY - 1, sX + sW + 1, sY + sH + 1, borderColor);

            if (texId != null) {
                context.method_25290(class_10799.field_56883, texId,
                        sX, sY, 0, 0, sW, sH, sW, sH);
                // A 22 px dark strip at the bottom of the card, alpha up to 180 with the hover
                // animation, behind the name and coordinates drawn by renderThumbnailUI.
                if (hAnim > 0) {
                    int barAlpha = (int)(hAnim * 180);
                    context.method_25294(sX, sY + sH - 22, sX + sW, sY + sH, (barAlpha << 24) | 0x000000);
                }
            } else {
                context.method_25294(sX, sY, sX + sW, sY + sH, COLOR_CARD_BG);
            }

            renderThumbnailUI(context, file, sX, sY, sW, sH, favorites.contains(file.getName()),
                    isSelected, hAnim, sAnim, metadataCache.get(file));
        }

        // Bars are drawn after the cards, so cards scrolled under the top or bottom edge are
        // covered.
        renderGlassBars(context);
    }

    private void renderGlassBars(class_332 ctx) {
        ctx.method_25294(0, 0, field_22789, LIST_TOP, GLASS_BG);
        ctx.method_25294(0, LIST_TOP - 1, field_22789, LIST_TOP, GLASS_LINE);
        ctx.method_25294(0, field_22790 - BOTTOM_BAR_HEIGHT, field_22789, field_22790, GLASS_BG);
        ctx.method_25294(0, field_22790 - BOTTOM_BAR_HEIGHT, field_22789, field_22790 - BOTTOM_BAR_HEIGHT + 1, GLASS_LINE);
    }

    private void renderEmptyState(class_332 ctx) {
        // Centre of the area between the top and bottom bars.
        int cx = field_22789 / 2, cy = (LIST_TOP + field_22790 - BOTTOM_BAR_HEIGHT) / 2;
        // The text depends on whether a search is active, so an empty folder and an unmatched
        // query read differently.
        String line1 = searchQuery.isEmpty() ? "No screenshots yet" : "No results for \"" + searchQuery + "\"";
        String line2 = searchQuery.isEmpty() ? "Press F2 to take one" : "Try a different search";
        ctx.method_25303(field_22793, line1, cx - field_22793.method_1727(line1) / 2, cy - 6, 0xFF888888);
        ctx.method_25303(field_22793, line2, cx - field_22793.method_1727(line2) / 2, cy + 8, 0xFF555555);
    }

    private void renderFullscreenView(class_332 context, int mouseX, int mouseY, float delta) {
        // Fits the image inside width - 60 by height - 130 while keeping its aspect ratio. Example
        // 854 x 480: 794 x 350 is available, and its ratio 2.27 exceeds 16/9, so height limits:
        // 350 high and round(350 * 1.778) = 622 wide.
        int availW = field_22789 - 60, availH = field_22790 - 130;
        float aspect = 16f / 9f;
        if (imageWidthCache.containsKey(selectedImage) && imageHeightCache.containsKey(selectedImage))
            aspect = (float) imageWidthCache.get(selectedImage) / imageHeightCache.get(selectedImage);

        int sW, sH;
        if ((float) availW / availH > aspect) { sH = availH; sW = Math.round(sH * aspect); }
        else { sW = availW; sH = Math.round(sW / aspect); }

        int sX = (field_22789 - sW) / 2, sY = 48;
        context.method_25294(sX - 1, sY - 1, sX + sW + 1, sY + sH + 1, 0xFF3A3A3A);

        if (selectedImageId != null)
            context.method_25290(class_10799.field_56883, selectedImageId,
                    sX, sY, 0, 0, sW, sH, sW, sH);

        String fileName = selectedImage.getName();
        int fnW = field_22793.method_1727(fileName);
        context.method_25303(field_22793, fileName, (field_22789 - fnW) / 2, 14, 0xFFCCCCCC);
        // The counter uses allScreenshots, as navigateImage does, so it counts every screenshot
        // regardless of the search.
        String counter = (selectedImageIndex + 1) + " / " + allScreenshots.length;
        int cW = field_22793.method_1727(counter);
        context.method_25303(field_22793, counter, (field_22789 - cW) / 2, 28, 0xFF666666);

        // Navigation arrows
        int arrowY = sY + sH / 2 - 4;
        // Hover zones are the 30 px strips at each edge, limited here to the image's height; the
        // click handler in method_25402 tests only the x range.
        boolean lHov = mouseX >= 4 && mouseX <= 34 && mouseY >= sY && mouseY <= sY + sH;
        boolean rHov = mouseX >= field_22789 - 34 && mouseX <= field_22789 - 4 && mouseY >= sY && mouseY <= sY + sH;
        context.method_25294(4, arrowY - 12, 34, arrowY + 18, lHov ? 0x55000000 : 0x22000000);
        context.method_25303(field_22793, "‹", 14, arrowY, lHov ? 0xFFFFFFFF : 0xFFAAAAAA);
        context.method_25294(field_22789 - 34, arrowY - 12, field_22789 - 4, arrowY + 18, rHov ? 0x55000000 : 0x22000000);
        context.method_25303(field_22793, "›", field_22789 - 22, arrowY, rHov ? 0xFFFFFFFF : 0xFFAAAAAA);

        // ── Metadata panel ─────────────────────────────────────────────────
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        // The panel appears only when the config enables it and the image has metadata.
        if (config.showMetadata) {
            ScreenshotMetadata meta = metadataCache.get(selectedImage);
            if (meta != null) {
                int metaY = sY + sH + 8;

                String coords = "  X: " + Math.round(meta.x) + "  Y: " + Math.round(meta.y) + "  Z: " + Math.round(meta.z);
                int coordsFullW = field_22793.method_1727(coords);
                int coordsCX = (field_22789 - coordsFullW) / 2;

                // Pin icon to the left of coordinates
                int iconX = coordsCX - 12; // a bit of padding
                int iconCY = metaY + 4;    // Y center of the text block
                // A tiny stylized pin
                context.method_25294(iconX, iconCY - 1, iconX + 8, iconCY + 1, 0xFF77DD77);
                context.method_25294(iconX + 3, iconCY - 4, iconX + 5, iconCY + 4, 0xFF77DD77);

                context.method_25303(field_22793, "§a" + coords, coordsCX, metaY, 0xFF77DD77);

                // Dimension + biome + world
                String dim   = meta.shortDimension() != null ? meta.shortDimension() : "";
                String biome = meta.shortBiome()     != null ? meta.shortBiome()     : "";
                String world = meta.worldName != null ? meta.worldName : "";
                String info  = dim + (biome.isEmpty() ? "" : " • " + biome) + (world.isEmpty() ? "" : " • " + world);
                context.method_25303(field_22793, info, (field_22789 - field_22793.method_1727(info)) / 2, metaY + 13, 0xFF8899BB);

                // Seed label to the left of the info line
                if (meta.seed != 0) {
                    // A seed of 0 counts as no seed: the label is hidden and the click bounds are
                    // reset below.
                    String seedText = "🌱 SEED";
                    int seedW = field_22793.method_1727(seedText);

                    int infoW = field_22793.method_1727(info);
                    int infoXCentered = (field_22789 - infoW) / 2;

                    // The label sits 12 px left of the centred info line; its bounds, padded 2 px
                    // sideways, are stored for the click test in method_25402.
                    int seedX = infoXCentered - seedW - 12;
                    int seedY = metaY + 13;

                    seedLabelX1 = seedX - 2;
                    seedLabelY1 = seedY - 1;
                    seedLabelX2 = seedX + seedW + 2;
                    seedLabelY2 = seedY + 10;
                    seedValue = meta.seed;

                    // Hover uses the position saved at the top of render, the same as this frame's
                    // mouse arguments.
                    boolean seedHov = lastMouseX >= seedLabelX1 && lastMouseX <= seedLabelX2 &&
                            lastMouseY >= seedLabelY1 && lastMouseY <= seedLabelY2;

                    // Draw seed box - "floating" appearance
                    context.method_25294(seedLabelX1, seedLabelY1, seedLabelX2, seedLabelY2,
                            seedHov ? 0x55336633 : 0x33003300);
                    context.method_25303(field_22793, seedText, seedX, seedY,
                            seedHov ? 0xFF88FF88 : 0xFF55AA55);
                } else {
                    seedLabelX1 = seedLabelY1 = seedLabelX2 = seedLabelY2 = -1;
                    seedValue = 0;
                }
            }
        }
    }



    private void renderNotification(class_332 ctx, float delta) {
        if (notificationText == null) return;
        // Alpha rises linearly over the first 200 ms, holds at 1 and falls over the last 500 ms of
        // 3000. At 100 ms alpha is 0.5, at 2750 ms it is 1 - 250 / 500 = 0.5, and at 3000 ms the
        // text is cleared.
        long elapsed = System.currentTimeMillis() - notificationTime;
        if (elapsed >= NOTIFICATION_VISIBLE_MS) { notificationText = null; return; }
        float alpha = elapsed < 200 ? elapsed / 200f
                : elapsed > NOTIFICATION_VISIBLE_MS - 500 ? 1f - (elapsed - (NOTIFICATION_VISIBLE_MS - 500)) / 500f
                : 1f;
        int a = (int)(alpha * 255);
        String text = notificationText.getString();
        int tw = field_22793.method_1727(text), cx = field_22789 / 2, ny = field_22790 - BOTTOM_BAR_HEIGHT - 22;
        // Background alpha peaks at 200 of 255, text at full opacity.
        ctx.method_25294(cx - tw / 2 - 10, ny - 4, cx + tw / 2 + 10, ny + 14, ((int)(alpha * 200) << 24) | 0x101010);
        ctx.method_25303(field_22793, text, cx - tw / 2, ny, (a << 24) | 0xDDDDDD);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  TEXTURE LOADING
    // ═════════════════════════════════════════════════════════════════════════

    private class_2960 getOrLoadTexture(File file) {
        // get on the access-ordered cache marks the file as recently used, so cards drawn every
        // frame stay away from eviction.
        if (textureCache.containsKey(file)) return textureCache.get(file);
        // While a load is in progress this returns null; callers treat null as drawing a
        // placeholder and asking again next frame.
        if (loadingFutures.containsKey(file)) return null;

        // Decoding happens in ImageUtils; the follow-up step runs through thenAcceptAsync with
        // field_22787 as executor. If this screen is no longer field_22787.field_1755 the image is
        // closed; otherwise its size is recorded, it is wrapped in class_1043, method_4524 is
        // called on it, and it is registered under a new id.
        CompletableFuture<Void> future = ImageUtils.loadNativeImageAsync(file).thenAcceptAsync(img -> {
            if (img != null && field_22787.field_1755 != this) img.close(); // the screen was left meanwhile
            else if (img != null) {
                imageWidthCache.put(file, img.method_4307());
                imageHeightCache.put(file, img.method_4323());
                class_1043 tex = new class_1043(() -> "gallery_" + file.getName(), img);
                tex.method_4524();
                // The id path is "gallery_" plus the first 8 characters of a random UUID, so ids
                // do not depend on file names and a reload registers a new id rather than reusing
                // the old one.
                class_2960 id = class_2960.method_60655("screenshotgallery", "gallery_" + UUID.randomUUID().toString().substring(0, 8));
                field_22787.method_1531().method_4616(id, tex);
                // This put can trigger the LRU eviction in removeEldestEntry.
                textureCache.put(file, id);
            }
            // Removed on every outcome, including a null image, so a failed load can be tried
            // again on a later frame.
            loadingFutures.remove(file);
        }, field_22787);

        if (!future.isCancelled()) loadingFutures.put(file, future);
        return null;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  INPUT
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Grid mode only: each unit of vertical scroll changes the velocity by 18 (45 * 0.4)
        // against the scroll's sign, and the target jumps eight velocity steps ahead. E.g.
        // vertical -1 from rest at offset 0 gives velocity 18 and target 144, clamped to
        // maxScrollOffset.
        if (selectedImage == null) {
            scrollVelocity -= (float) vertical * SCROLL_IMPULSE * 0.4f;
            targetScrollOffset = Math.max(0, Math.min(maxScrollOffset, currentScrollOffset + scrollVelocity * 8f));
            lastScrollTime = System.currentTimeMillis();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * In fullscreen the edge strips navigate and the seed label copies; in the grid the scrollbar
     * strip jumps and cards open or toggle selection. Anything not handled falls through to
     * super.method_25402.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        double mx = click.comp_4798(), my = click.comp_4799();

        if (selectedImage != null) {
            // Left/right navigation
            if (mx >= 4 && mx <= 34) { navigateImage(-1); return true; }
            if (mx >= field_22789 - 34 && mx <= field_22789 - 4) { navigateImage(1); return true; }
            // Seed label click to copy
            if (seedLabelX1 >= 0 && mx >= seedLabelX1 && mx <= seedLabelX2 &&
                    my >= seedLabelY1 && my <= seedLabelY2 && seedValue != 0) {
                // The seed is copied as its decimal string.
                field_22787.field_1774.method_1455(String.valueOf(seedValue));
                showNotification("§f✔ Seed copied: " + seedValue);
                return true;
            }
        } else {
            // --- Scrollbar Hit-Test ---
            if (maxScrollOffset > 0) {
                // The hit area reaches from 6 px left of the 3 px track to the screen edge.
                int trackX = field_22789 - SCROLLBAR_WIDTH - 3;
                // Use a wider hit area for easier clicking
                if (mx >= trackX - 6 && mx <= field_22789) {
                    int trackTop = LIST_TOP + 4;
                    int trackBottom = field_22790 - BOTTOM_BAR_HEIGHT - 4;
                    if (my >= trackTop && my <= trackBottom) {
                        // Jumps the target proportionally. With height 480 the track is 48..432,
                        // and a click at y 240 gives (240 - 48) / 384 = 0.5, so the target becomes
                        // half of maxScrollOffset; the offset eases there over the next frames.
                        float clickRatio = (float)(my - trackTop) / (trackBottom - trackTop);
                        targetScrollOffset = clickRatio * maxScrollOffset;
                        lastScrollTime = System.currentTimeMillis(); // Trigger fade-in
                        return true;
                    }
                }
            }

            // Grid hit-test
            File hovered = getHoveredFile(mx, my);
            // Acts only when click.method_74245() is 0; other values fall through to super.
            if (hovered != null && click.method_74245() == 0) {
                // Ctrl is read from GLFW on the window handle, and either the left or the right
                // key counts.
                long window = field_22787.method_22683().method_4490();
                boolean ctrl = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                        || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
                if (ctrl || selectMode) {
                    // Adding a file shakes its card, removing it does not; the rebuild shows or
                    // hides the bulk bar and updates the Delete count.
                    if (selectedImages.contains(hovered)) { selectedImages.remove(hovered); }
                    else { selectedImages.add(hovered); animationManager.triggerShake(hovered); }
                    method_25426();
                } else {
                    openFullscreen(hovered);
                }
                return true;
            }
        }
        return super.method_25402(click, doubleClick);
    }

    /**
     * Keys are checked in order Enter, Escape, grid arrows, fullscreen arrows; a branch that
     * handles the key returns true and stops the later ones.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();

        // Enter — open focused image or confirm rename
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (isRenaming) { finishRenaming(); return true; }
            // Enter in grid mode opens the focused card; with no valid focus it falls through to
            // the later checks and super.
            if (selectedImage == null && focusedGridIndex >= 0 && focusedGridIndex < filteredScreenshots.length) {
                openFullscreen(filteredScreenshots[focusedGridIndex]);
                return true;
            }
        }

        // Escape
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape backs out one level: it cancels a rename first, then leaves fullscreen, then
            // returns to parent.
            if (isRenaming) { isRenaming = false; renameField = null; method_25426(); return true; }
            if (selectedImage != null) { closeFullscreen(); return true; }
            field_22787.method_1507(parent);
            return true;
        }

        // Grid arrow key navigation
        if (selectedImage == null && filteredScreenshots.length > 0 && !searchBox.method_25370()) {
            int cols = getColumns();
            // With no focus yet the move starts from card 0. Example with 7 cards and 4 columns:
            // from 5, DOWN gives min(6, 9) = 6 and UP gives max(0, 1) = 1; RIGHT on the last card
            // stays there.
            int idx = focusedGridIndex < 0 ? 0 : focusedGridIndex;
            boolean moved = false;
            if (key == GLFW.GLFW_KEY_RIGHT) { idx = Math.min(filteredScreenshots.length - 1, idx + 1); moved = true; }
            if (key == GLFW.GLFW_KEY_LEFT)  { idx = Math.max(0, idx - 1); moved = true; }
            if (key == GLFW.GLFW_KEY_DOWN)  { idx = Math.min(filteredScreenshots.length - 1, idx + cols); moved = true; }
            if (key == GLFW.GLFW_KEY_UP)    { idx = Math.max(0, idx - cols); moved = true; }
            if (moved) {
                focusedGridIndex = idx;
                scrollToFocused();
                return true;
            }
        }

        // Fullscreen navigation
        if (selectedImage != null && !isRenaming) {
            // In fullscreen the arrow keys step through all screenshots, wrapping at either end.
            if (key == GLFW.GLFW_KEY_LEFT)  { navigateImage(-1); return true; }
            if (key == GLFW.GLFW_KEY_RIGHT) { navigateImage(1);  return true; }
        }

        return super.method_25404(input);
    }

    private void scrollToFocused() {
        // Moves the target only when the focused row leaves the view: above LIST_TOP it scrolls so
        // the row sits 4 px below the top, past the lower edge so its bottom sits 4 px above it.
        // Example with cellH 134 and row 3: itemTop 44 + 402 = 446, bottom 556; at offset 0 and
        // height 480, 556 exceeds 436, so the target becomes 556 - 436 + 4 = 124, capped by
        // maxScrollOffset.
        if (focusedGridIndex < 0 || filteredScreenshots.length == 0) return;
        int cellH = getThumbHeight() + getGap() + 10;
        int row = focusedGridIndex / getColumns();
        int itemTop = LIST_TOP + row * cellH;
        int itemBottom = itemTop + getThumbHeight();
        int viewBottom = field_22790 - LIST_TOP;
        if (itemTop - currentScrollOffset < LIST_TOP)
            targetScrollOffset = Math.max(0, itemTop - LIST_TOP - 4);
        else if (itemBottom - currentScrollOffset > viewBottom)
            targetScrollOffset = Math.min(maxScrollOffset, itemBottom - viewBottom + 4);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  HELPERS
    // ═════════════════════════════════════════════════════════════════════════

    private void openFullscreen(File file) {
        // Setting selectedImage switches the mode; a cached id shows at once, otherwise the load
        // starts and render picks up the texture later.
        selectedImage = file;
        selectedImageId = textureCache.get(file);
        if (selectedImageId == null) getOrLoadTexture(file);
        // The index is looked up in allScreenshots, so the counter and navigation work on the full
        // list even when the image was opened from a filtered grid; a file not found keeps the
        // previous index.
        for (int i = 0; i < allScreenshots.length; i++) {
            if (allScreenshots[i].equals(file)) { selectedImageIndex = i; break; }
        }
        method_25426();
    }

    private void closeFullscreen() {
        selectedImage = null;
        selectedImageId = null;
        method_25426();
    }

    private void navigateImage(int dir) {
        if (allScreenshots.length == 0) return;
        // Wraps both ways: adding the length keeps the value non-negative before the modulo. With
        // 5 images, index 0 and dir -1 give (0 - 1 + 5) % 5 = 4.
        selectedImageIndex = (selectedImageIndex + dir + allScreenshots.length) % allScreenshots.length;
        selectedImage = allScreenshots[selectedImageIndex];
        selectedImageId = textureCache.get(selectedImage);
        if (selectedImageId == null) getOrLoadTexture(selectedImage);
        method_25426();
    }

    /** Hit-test using spatial index */
    private File getHoveredFile(double mx, double my) {
        // Outside the grid band nothing is hit, matching the hover test in renderGalleryView.
        if (my < LIST_TOP || my > field_22790 - LIST_TOP) return null;
        if (rowFirstIndex == null || cachedColumns != getColumns()) rebuildSpatialIndex();

        int cellW = getThumbWidth(), cellH = getThumbHeight(), cols = getColumns();
        int gap = getGap(), startX = getSidePadding();
        // Converts the pointer to content coordinates, finds row and column by division and
        // rejects the gaps between cards. Example with cellW 197, cellH 110 and offset 0: y 200
        // gives relY 156, row 156 / 134 = 1 with top 178, and 200 lies within 178..288; x 250
        // gives col (250 - 12) / 211 = 1 starting at 223, so with 4 columns the index is 4 + 1 =
        // 5.
        int relY = (int) my - LIST_TOP + (int) currentScrollOffset;
        int rowH = cellH + gap + 10;
        int row = relY / rowH;
        if (row < 0 || row >= rowFirstIndex.length) return null;

        int rowY = LIST_TOP + row * rowH - (int) currentScrollOffset;
        if (my < rowY || my > rowY + cellH) return null;

        int col = ((int) mx - startX) / (cellW + gap);
        if (col < 0 || col >= cols) return null;
        int colX = startX + col * (cellW + gap);
        if (mx < colX || mx > colX + cellW) return null;

        int idx = rowFirstIndex[row] + col;
        // The last row may be partial, so indices past the end of the list return null.
        return idx < filteredScreenshots.length ? filteredScreenshots[idx] : null;
    }

    private void showNotification(String text) {
        notificationText = class_2561.method_43470(text);
        // A new notification replaces any shown one and restarts its timer.
        notificationTime = System.currentTimeMillis();
    }

    private void openFileInDesktop(File file) {
        class_156.method_668().method_672(file);
    }

    private void startRenaming() {
        // The field is added as a widget and given focus, prefilled with the current file name
        // including its extension.
        isRenaming = true;
        renameField = new class_342(field_22793, field_22789 / 2 - 100, field_22790 / 2 - 10, 200, 20, class_2561.method_43470("New name..."));
        renameField.method_1852(selectedImage.getName());
        method_37063(renameField);
        method_25395(renameField);
    }

    private void finishRenaming() {
        // Does nothing unless a rename is active.
        if (!isRenaming || renameField == null) return;
        try {
            File oldFile = selectedImage;
            // The returned File is compared by reference: favourites and caches move only when
            // ImageUtils returns a different object than the one passed in.
            File renamed = ImageUtils.renameImage(selectedImage, renameField.method_1882());
            if (renamed != oldFile) {
                ScreenshotMetadata.renameMetadata(field_22787.field_1697, oldFile.getName(), renamed.getName());
                // Update config favorites if needed
                var config = ScreenshotGalleryConfig.getInstance();
                // The favourite flag follows the file to its new name, and the config is saved
                // only when it changed.
                if (config.favorites.remove(oldFile.getName())) {
                    config.favorites.add(renamed.getName());
                    config.save();
                }
                // Update caches
                var id = textureCache.remove(oldFile);
                // Texture, size and metadata entries are re-keyed to the new File, so the image
                // stays on screen without reloading.
                if (id != null) textureCache.put(renamed, id);
                Integer w = imageWidthCache.remove(oldFile), h = imageHeightCache.remove(oldFile);
                if (w != null && h != null) { imageWidthCache.put(renamed, w); imageHeightCache.put(renamed, h); }
                var meta = metadataCache.remove(oldFile);
                if (meta != null) metadataCache.put(renamed, meta);

                // loadScreenshots then re-lists the folder and, when its result arrives, finds the
                // new index for selectedImage.
                selectedImage = renamed;
                loadScreenshots();
            }
        } catch (Exception e) { LOGGER.error("Failed to rename", e); showNotification("§c✖ Rename failed"); }
        // Reached after success and failure alike: the rename state ends and the widgets are
        // rebuilt.
        isRenaming = false;
        renameField = null;
        method_25426();
    }

    private void confirmDelete() {
        // class_410 receives a boolean callback, a title and a message; either answer returns to
        // this screen through method_1507(this) in the callback.
        field_22787.method_1507(new class_410(
                result -> {
                    if (result) {
                        // Metadata, file and cache entry are removed, then loadScreenshots starts
                        // and closeFullscreen returns to the grid at once; the list updates when
                        // the background load finishes.
                        ScreenshotMetadata.deleteMetadata(field_22787.field_1697, selectedImage.getName());
                        ImageUtils.deleteImage(selectedImage);
                        metadataCache.remove(selectedImage);
                        showNotification("§c✖ Screenshot deleted");
                        loadScreenshots(); closeFullscreen();
                    }
                    field_22787.method_1507(this);
                },
                class_2561.method_43470("Delete Screenshot?"),
                class_2561.method_43470("This action cannot be undone.")
        ));
    }

    private void confirmBulkDelete() {
        // The count is captured before the dialog so the title and notification show how many
        // files were selected.
        int count = selectedImages.size();
        field_22787.method_1507(new class_410(
                result -> {
                    if (result) {
                        for (File f : selectedImages) {
                            ScreenshotMetadata.deleteMetadata(field_22787.field_1697, f.getName());
                            ImageUtils.deleteImage(f);
                            metadataCache.remove(f);
                        }
                        selectedImages.clear();
                        showNotification("§c✖ Deleted " + count + " screenshots");
                        loadScreenshots();
                    }
                    field_22787.method_1507(this);
                },
                class_2561.method_43470("Delete " + count + " screenshots?"),
                class_2561.method_43470("This action cannot be undone.")
        ));
    }

    private void bulkToggleFavorite() {
        var config = ScreenshotGalleryConfig.getInstance();
        // Each file flips: Collection.remove returns true for a favourite, which unfavourites it,
        // otherwise the name is added. Any addition shows the "Added" message, e.g. two favourites
        // and one plain file end as one favourite and two plain files, announced as added.
        boolean anyAdded = false;
        for (File f : selectedImages) {
            if (!config.favorites.remove(f.getName())) { config.favorites.add(f.getName()); anyAdded = true; }
        }
        // Saved once after all changes; the reload re-sorts, so new favourites move to the front.
        config.save();
        showNotification(anyAdded ? "§e★ Added to Favorites" : "§7★ Removed from Favorites");
        selectedImages.clear();
        loadScreenshots();
    }

    /**
     * Loads still pending are not cancelled here; their callback closes the image when this screen
     * is no longer field_22787.field_1755.
     */
    @Override
    public void method_25432() {
        // Release every texture: render loads again what it shows if the screen comes back
        textureCache.values().forEach(field_22787.method_1531()::method_4615);
        textureCache.clear();
        selectedImageId = null;
    }

    private void renderThumbnailUI(class_332 ctx, File file, int x, int y, int w, int h,
                                   boolean isFav, boolean isSelected,
                                   float hAnim, float sAnim, ScreenshotMetadata meta) {
        // Selection check
        if (sAnim > 0) {
            // The check mark fades with the spring-eased selection value, reaching alpha 200.
            int a = (int)(sAnim * 200);
            ctx.method_25294(x + 2, y + 2, x + 14, y + 14, (a << 24) | 0x000000);
            ctx.method_25303(field_22793, "§f✔", x + 3, y + 3, (a << 24) | 0xFFFFFF);
        }

        // Favorite star
        if (isFav) {
            // On selected cards the star moves 14 px right so it sits beside the check mark box at
            // x + 2..x + 14.
            int offX = isSelected ? 14 : 0;
            ctx.method_25294(x + offX + 1, y + 1, x + offX + 13, y + 13, 0x88000000);
            ctx.method_25303(field_22793, "★", x + offX + 2, y + 2, ACCENT_GOLD);
        }

        // Hover info bar - filename + coords
        if (hAnim > 0) {
            int alpha = (int)(hAnim * 255);
            String name = file.getName();
            // Names longer than 24 characters keep their first 22 plus "..", so the shown text is
            // at most 24 characters.
            if (name.length() > 24) name = name.substring(0, 22) + "..";
            ctx.method_25303(field_22793, name, x + 4, y + h - 20, (alpha << 24) | 0xCCCCCC);

            // Coords row
            if (meta != null) {
                // Coordinates are cast to int here, truncating toward zero, whereas the fullscreen
                // panel rounds them: x -3.7 shows -3 here and -4 there.
                String pos = (int)meta.x + " " + (int)meta.y + " " + (int)meta.z;
                ctx.method_25303(field_22793, pos, x + 4, y + h - 10, (alpha << 24) | 0x777777);

                // Dimension short label
                String dim = meta.shortDimension();
                if (dim != null) {
                    int dimW = field_22793.method_1727(dim);
                    // The dimension label is right-aligned with a 4 px margin on the coordinates
                    // row.
                    ctx.method_25303(field_22793, dim, x + w - dimW - 4, y + h - 10, (alpha << 24) | 0x777777);
                }
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  SCROLLBAR
    // ═════════════════════════════════════════════════════════════════════════

    private void renderScrollbar(class_332 ctx) {
        // Nothing to draw when the content fits.
        if (filteredScreenshots.length == 0 || maxScrollOffset <= 0) return;

        long elapsed = System.currentTimeMillis() - lastScrollTime;

        // Visible while recently scrolled, then fades out
        float fadeTarget = elapsed < SCROLLBAR_FADE_MS ? 1f : 0f;
        // Alpha moves 12% of the way toward 1 while within 1500 ms of the last scroll, otherwise
        // toward 0; below 0.02 it snaps to 0 and drawing stops.
        scrollbarAlpha += (fadeTarget - scrollbarAlpha) * 0.12f;

        // Threshold to hide fully
        if (scrollbarAlpha < 0.02f) {
            scrollbarAlpha = 0f;
            return;
        }

        int trackX = field_22789 - SCROLLBAR_WIDTH - 3;
        int trackTop = LIST_TOP + 4;
        int trackBottom = field_22790 - BOTTOM_BAR_HEIGHT - 4;
        int trackHeight = trackBottom - trackTop;

        // Track background
        int trackAlpha = (int)(scrollbarAlpha * 30);
        ctx.method_25294(trackX, trackTop, trackX + SCROLLBAR_WIDTH, trackBottom, (trackAlpha << 24) | 0xFFFFFF);

        // Thumb
        float contentH = maxScrollOffset + (field_22790 - LIST_TOP - FOOTER_MARGIN);
        // Thumb size is the visible share of the content: with maxScrollOffset 16 and view 386,
        // 386 / 402 is about 0.96 of a 384 px track, 368 px, never less than 16 px. Its position
        // maps currentScrollOffset onto the track length minus the thumb.
        float viewRatio = (field_22790 - LIST_TOP - FOOTER_MARGIN) / contentH;
        int thumbHeight = Math.max(16, (int)(trackHeight * viewRatio));
        float scrollRatio = maxScrollOffset > 0 ? currentScrollOffset / maxScrollOffset : 0;
        int thumbY = trackTop + (int)(scrollRatio * (trackHeight - thumbHeight));

        int thumbAlpha = (int)(scrollbarAlpha * 200);

        // Main body
        ctx.method_25294(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbHeight,
                (thumbAlpha << 24) | 0x7ee8fc);

        // Subtle highlight on the left edge
        ctx.method_25294(trackX, thumbY, trackX + 1, thumbY + thumbHeight, (thumbAlpha << 24) | 0xaaf0ff); // Left shine
    }
}
