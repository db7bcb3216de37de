/*
 * Shows the game's screenshots folder as a scrollable thumbnail grid with a search box, sort
 * cycling, multi-select, favourites and a fullscreen viewer that steps through the filtered list.
 * Files are listed and sorted off the render path, then handed back through field_22787.execute,
 * where metadata is cached and applyFilter derives the visible list, the scroll bounds and the row
 * index. Thumbnails decode asynchronously into a capped, least-recently-used texture cache that
 * the grid and the viewer both read each frame. Render methods store button and menu rectangles in
 * fields, and the mouse handlers hit-test against those, so input matches the last drawn frame.
 */
package net.evbelix.screenshotgallery.gui;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.util.ImageUtils;
import net.evbelix.screenshotgallery.util.ScreenshotMetadata;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input is layered. The mouse and key handlers check the open modals first, then the context
 * menus, then the viewer, then the gallery, and each layer swallows an event before later layers
 * can see it.
 */
public class GalleryScreen extends class_437 {

    private static final Logger LOGGER = LoggerFactory.getLogger(GalleryScreen.class);
    /**
     * Screen restored when Escape is pressed with nothing else open.
     */
    private final class_437 parent;

    // ── Selection ─────────────────────────────────────────────────────────────
    private File          selectedImage              = null;
    /**
     * Texture for selectedImage. It stays null until that file's thumbnail has loaded, and the
     * render entry point fills it in on a later frame.
     */
    private class_2960    selectedImageId            = null;
    /**
     * Position of selectedImage in filteredScreenshots, not allScreenshots, so the viewer's arrows
     * step through search results only; -1 before any image is opened.
     */
    private int           selectedImageIndex         = -1;
    /**
     * Every .png in the screenshots folder, favourites first and then in sortMode order; each
     * finished load replaces the whole array.
     */
    private File[]        allScreenshots             = new File[0];
    /**
     * Subset of allScreenshots whose names contain the search query; it is the very same array
     * when the query is blank. Grid layout, hit-tests and the viewer all index into this array.
     */
    private File[]        filteredScreenshots        = new File[0];
    /**
     * Metadata per file, rebuilt on each load. Files without metadata are absent, which is how
     * both menus decide to grey out the /tp entry.
     */
    private final Map<File, ScreenshotMetadata> metadataCache = new HashMap<>();
    /**
     * Files ticked for bulk delete or bulk favourite. A non-empty set swaps the footer from the
     * count text to the bulk action buttons.
     */
    private final Set<File> selectedImages           = new HashSet<>();
    /**
     * When on, a plain left click toggles selection instead of opening the viewer; turning it off
     * also clears the selection.
     */
    private boolean       selectMode                 = false;
    /**
     * Keyboard cursor into filteredScreenshots, or -1 while the arrow keys have not been used.
     */
    private int           focusedGridIndex           = -1;
    /**
     * Current toast text, or null when none is shown; renderNotification clears it once
     * NOTIFICATION_VISIBLE_MS have passed since notificationTime.
     */
    private class_2561    notificationText           = null;
    private long          notificationTime           = 0;
    private static final long NOTIFICATION_VISIBLE_MS = 3000;

    // ── Search ────────────────────────────────────────────────────────────────
    private final StringBuilder searchBuffer   = new StringBuilder();
    /**
     * While focused, typed characters and Backspace edit searchBuffer instead of driving grid
     * navigation.
     */
    private boolean             searchFocused  = false;
    /**
     * Committed copy of searchBuffer that applyFilter reads; it survives re-initialisation, which
     * copies it back into the buffer.
     */
    private String              searchQuery    = "";
    /**
     * Frames left before the next applyFilter. Each keystroke resets it, so a fast burst of typing
     * filters only once.
     */
    private int                 searchDebounceFrames = 0;
    private static final int    SEARCH_DEBOUNCE_FRAMES = 2;

    // ── Sort ──────────────────────────────────────────────────────────────────
    private enum SortMode {
        /**
         * Labels appear on the header sort button. The click handler cycles these constants in
         * declaration order by ordinal, wrapping from NAME_DESC back to DATE_DESC.
         */
        DATE_DESC("Newest First"), DATE_ASC("Oldest First"),
        NAME_ASC("A–Z"), NAME_DESC("Z–A");
        final String label;
        SortMode(String l) { this.label = l; }
    }
    /**
     * Read on the render path and snapshotted by loadScreenshots before its sort runs on another
     * thread.
     */
    private SortMode sortMode = SortMode.DATE_DESC;

    // ── Header button geometry ────────────────────────────────────────────────
    private int folderBtnX, folderBtnY, folderBtnW;
    /**
     * Rectangles written by renderHeaderBar each frame and read by the click handler; they are all
     * zero until the first frame has drawn them.
     */
    private int selectBtnX, selectBtnY, selectBtnW;
    private int sortBtnX,   sortBtnY,   sortBtnW;
    private int searchFldX, searchFldY, searchFldW;

    // ── Footer geometry ───────────────────────────────────────────────────────
    private int delFooterX, delFooterY, delFooterW;
    /**
     * Refreshed only while the footer shows the bulk buttons; the click handler checks them only
     * when selectedImages is non-empty.
     */
    private int favFooterX, favFooterY, favFooterW;
    private int backFooterX, backFooterY, backFooterW, backFooterH;

    // ── Navigation arrows ─────────────────────────────────────────────────────
    private int leftArrowX, leftArrowY, rightArrowX, rightArrowY;

    // ── Delete modal geometry ─────────────────────────────────────────────────
    private int delConfBtnX, delConfBtnY, delConfBtnW;
    /**
     * Written by renderDeleteModal and hit-tested with MODAL_BTN_H as the height.
     */
    private int delCancBtnX, delCancBtnY, delCancBtnW;
    private static final int MODAL_BTN_H = 20;  // height for single-row modal buttons (delete + rename)

    // ── Rename modal geometry ────────────────────────────────────────────────
    private int renameConfBtnX, renameConfBtnY, renameConfBtnW;
    /**
     * Written by renderRenameModal after drawing, so Save and Cancel clicks test the same
     * rectangles that are shown.
     */
    private int renameCancBtnX, renameCancBtnY, renameCancBtnW;

    // ── Hover states ─────────────────────────────────────────────────────────
    private boolean hoverFolder, hoverSelect, hoverSort;
    private boolean hoverDelFooter, hoverFavFooter, hoverBackFooter;
    private boolean hoverLeftArrow, hoverRightArrow;
    private boolean hoverDelConf, hoverDelCanc;

    // ── Per-image context menu — gallery mode ─────────────────────────────────
    private File contextMenuFile = null;
    /**
     * A non-null contextMenuFile is also the open flag for the gallery menu. contextMenuX/Y hold
     * the raw click point, and ctxX/ctxY/ctxW hold the panel after it has been clamped on screen.
     */
    private int  contextMenuX    = -1, contextMenuY = -1;
    private int  ctxX, ctxY, ctxW;
    /**
     * Menu row under the pointer as returned by hitCtx, or -1.
     */
    private int  contextMenuHoverIdx = -1;

    // ── Per-image context menu — fullscreen mode ──────────────────────────────
    private boolean viewerCtxOpen  = false;
    /**
     * Raw right-click point that opened the viewer menu; the panel position derived from it is
     * clamped into view each frame.
     */
    private int     viewerCtxX = -1, viewerCtxY = -1;
    private int     viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW;
    private int     viewerCtxHoverIdx = -1;

    // ── Rename ────────────────────────────────────────────────────────────────
    private boolean      isRenaming      = false;
    /**
     * Rename text without the .png extension. renameCursor is a char index into it, from 0 up to
     * its length.
     */
    private StringBuilder renameBuffer   = new StringBuilder();
    private int          renameCursor    = 0;
    /**
     * Set by Ctrl+A. The next typed character, paste, Backspace or Delete then replaces the whole
     * buffer instead of editing at the cursor.
     */
    private boolean      renameAllSelected = false;
    /**
     * Pixel offset of the visible window into the rename text, kept so the caret stays inside the
     * field.
     */
    private int          renameScrollOff   = 0;
    private static final int RENAME_MODAL_W = 300;
    private static final int RENAME_MODAL_H = 118;
    /**
     * The field spans the modal minus a 15 px margin on each side: 300 - 30 = 270 px.
     */
    private static final int RENAME_FIELD_W = RENAME_MODAL_W - 30;

    // ── Delete confirmation ───────────────────────────────────────────────────
    private boolean deleteConfirmOpen     = false;
    /**
     * deleteConfirmOpen is the single-file dialog for pendingDeleteFile; bulkDeleteConfirmOpen
     * targets every file in selectedImages. Either flag makes the modal swallow all clicks and
     * keys.
     */
    private boolean bulkDeleteConfirmOpen = false;
    private File    pendingDeleteFile     = null;

    // ── Seed label geometry (viewer info bar) ────────────────────────────────
    // We store these so mouseClicked can hit-test without re-calculating
    private int  seedLabelX1 = -1, seedLabelY1 = -1;
    private int  seedLabelX2 = -1, seedLabelY2 = -1;
    /**
     * Seed shown in the label, or 0 when no label was drawn; the click handler requires a non-zero
     * value before copying.
     */
    private long seedValue   = 0;

    // ── Mouse tracking ────────────────────────────────────────────────────────
    private int lastMouseX, lastMouseY;

    // ══════════════════════════════════════════════════════════════════════════
    // Constants
    // ══════════════════════════════════════════════════════════════════════════

    private int getGap() { return 6; }
    private int getSidePad() { return 10; }

    /**
     * Column count from config, floored at 1 so the width and row divisions below never divide by
     * zero.
     */
    private int getColumns() {
        return Math.max(1, ScreenshotGalleryConfig.getInstance().getColumns());
    }
    private int getThumbW() {
        // Splits the width left after both side pads and the gaps between columns evenly. With
        // field_22789 = 400 and 4 columns, (400 - 20 - 18) / 4 = 90 px per cell.
        return (field_22789 - getSidePad() * 2 - getGap() * (getColumns() - 1)) / getColumns();
    }
    /**
     * Integer math: a 90 px cell gives 90 * 10 / 16 = 56 px of height.
     */
    private int getThumbH() { return getThumbW() * 10 / 16; }  // 16:10 aspect
    private static final int HEADER_H       = 40;
    private static final int FOOTER_H       = 36;
    private static final int LIST_TOP       = HEADER_H;
    private static final int BOTTOM_BAR_HEIGHT = FOOTER_H;
    /**
     * The grid starts 10 px below the 40 px header (y = 50) and stops 10 px above the 36 px
     * footer, so its visible band is field_22790 - 96 px tall.
     */
    private static final int GRID_TOP    = HEADER_H + 10;
    private static final int GRID_BOTTOM_MARGIN = BOTTOM_BAR_HEIGHT + 10;

    /**
     * Viewer layout from top to bottom: title bar, image area, info bar, footer. The image area
     * gets whatever height remains between the title bar and the info bar.
     */
    private static final int VIEWER_TOP_H       = 40;
    private static final int VIEWER_INFO_H      = 40;
    private static final int VIEWER_FOOTER_H    = 36;

    // Background colours
    private static final int BG_SCREEN    = 0xFF0D0D0D;  // very dark
    /**
     * Colours are packed ARGB ints with alpha in the top byte; the FF prefix makes these fully
     * opaque.
     */
    private static final int BG_BAR       = 0xFF111111;  // header/footer
    private static final int BG_CARD      = 0xFF1A1A1A;  // thumbnail bg
    private static final int BG_BTN       = 0xFF1E1E1E;  // button fill
    private static final int BG_BTN_HOVER = 0xFF2A2A2A;
    private static final int BG_SEARCH    = 0xFF0A0A0A;

    // Border colours
    private static final int BORDER_IDLE   = 0xFF2A2A2A;
    private static final int BORDER_HOVER  = 0xFF555555;
    private static final int BORDER_ACTIVE = 0xFFFFFFFF;
    private static final int BORDER_VIEWER = 0xFF1E1E1E;
    private static final int ACCENT_GREEN  = 0xFF4ECF8A;  // selection / seed
    private static final int ACCENT_RED    = 0xFFE07070;
    private static final int TEXT_PRIMARY   = 0xFFCCCCCC;
    private static final int TEXT_MUTED     = 0xFF555555;

    // Context menu colours
    private static final int CTX_BG     = 0xFF1A1A1A;
    private static final int CTX_BORDER = 0xFF3A3A3A;
    private static final int ACCENT_GOLD = 0xFFFFCC00;  // favourites star

    // Header button widths
    private static final int BTN_FOLDER_W = 68;
    private static final int BTN_SELECT_W = 90;
    private static final int BTN_SORT_W   = 112;

    // Context menu item height and geometry
    private static final int CTX_ITEM_H  = 20;
    private static final int CTX_ITEM_PH = 10;
    private static final int CTX_DIV_H   = 9;    // height of the separator row
    /**
     * With the values above this is 20 * 5 + 9 + 4 = 113 px. renderCtxPanel and hitCtx both walk
     * the rows with the same 2 px top pad and the separator before the fifth row, so changing one
     * layout without the other misaligns clicks.
     */
    private static final int CTX_H       = CTX_ITEM_H * 5 + CTX_DIV_H + 4;  // 5 items + separator + 2px padding top and bottom — both menus

    // ── Texture cache ─────────────────────────────────────────────────────────
    private static final int MAX_TEXTURES = 40;
    /**
     * Maps each file whose texture is being decoded to a placeholder future created in
     * getOrLoadTexture. An entry marks the load as in flight, and removing it tells the pending
     * callback to discard its image.
     */
    private final Map<File, CompletableFuture<Void>> loadingFutures  = new HashMap<>();
    /**
     * Access-ordered LinkedHashMap: every get moves an entry to the end, so iteration starts at
     * the least recently used texture, which getOrLoadTexture evicts once MAX_TEXTURES are held.
     */
    private final Map<File, class_2960> textureCache = new LinkedHashMap<>(MAX_TEXTURES, 0.75f, true);
    /**
     * Pixel sizes of decoded images, used by the viewer to keep each image's real aspect ratio.
     */
    private final Map<File, Integer> imageWidthCache  = new HashMap<>();
    private final Map<File, Integer> imageHeightCache = new HashMap<>();
    /**
     * Per-file hover, selection and shake state behind the grid animations; each load prunes it to
     * files that still exist.
     */
    private final AnimationManager   animationManager = new AnimationManager();

    // ── Scroll ────────────────────────────────────────────────────────────────
    private float   currentScrollOffset = 0;
    /**
     * currentScrollOffset is what gets drawn. Each frame it eases toward targetScrollOffset and
     * also drifts by scrollVelocity, which loses 15% per frame through SCROLL_FRICTION.
     */
    private float   targetScrollOffset  = 0;
    private float   scrollVelocity      = 0;
    private static final float SCROLL_FRICTION = 0.85f;
    private static final float SCROLL_IMPULSE  = 45.0f;
    /**
     * Largest allowed offset: content height minus the grid band, never negative. applyFilter
     * recomputes it.
     */
    private int     maxScrollOffset     = 0;

    private float   scrollbarAlpha      = 0f;
    /**
     * Time of the last wheel scroll or scrollbar click; the scrollbar fades in for
     * SCROLLBAR_FADE_MS after it and fades out afterwards.
     */
    private long    lastScrollTime      = 0;
    private static final long  SCROLLBAR_FADE_MS = 1500;
    private static final int   SCROLLBAR_WIDTH   = 3;

    // ── Row index cache (avoids linear scan on every mouse click) ─────────────
    private int[] rowFirstIndex;       // rowFirstIndex[r] = first file index in row r
    /**
     * Column count used for the last rebuild. getHoveredFile compares it with the live config
     * value and rebuilds the index when they differ.
     */
    private int   cachedColumns = -1;  // invalidated whenever column count or layout changes

    // ── Loading guard ─────────────────────────────────────────────────────────
    private boolean isLoadingScreenshots = false;
    /**
     * Several requests during one load collapse into a single rerun, which reads favourites and
     * sort mode as they are at that moment.
     */
    private boolean reloadRequested = false; // asked for while a load ran: runs once that load is done

    // ══════════════════════════════════════════════════════════════════════════
    // Constructor
    // ══════════════════════════════════════════════════════════════════════════

    public GalleryScreen(class_437 parent) {
        super(class_2561.method_43470("Screenshot Gallery"));
        this.parent = parent;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Init
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    protected void method_25426() {
        method_37067();
        // Rebuilds the edit buffer from the committed query so the text survives
        // re-initialisation.
        searchBuffer.setLength(0);
        searchBuffer.append(searchQuery);
        // openFullscreen, closeFullscreen and navigateImage call this method too. The folder is
        // reloaded only while no image is open, so entering or stepping through the viewer never
        // re-lists files, while returning to the gallery does.
        if (selectedImage == null) loadScreenshots();
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Screenshot loading
    // ══════════════════════════════════════════════════════════════════════════

    private void loadScreenshots() {
        // A call during a running load only raises reloadRequested; the completion callback then
        // starts exactly one more load.
        if (isLoadingScreenshots) { reloadRequested = true; return; }
        isLoadingScreenshots = true;
        // Favourites and sort order as they are now: the sort below runs on another thread
        Set<String> favs = new HashSet<>(ScreenshotGalleryConfig.getInstance().favorites);
        SortMode mode = sortMode;
        // Listing and sorting run on the common async pool. Every field write happens inside
        // field_22787.execute callbacks, the same executor getOrLoadTexture uses for its texture
        // work.
        CompletableFuture.runAsync(() -> {
            File dir = new File(field_22787.field_1697, "screenshots");
            // A missing folder yields an empty gallery instead of an error, and a queued reload is
            // still honoured.
            if (!dir.exists() || !dir.isDirectory()) {
                field_22787.execute(() -> {
                    isLoadingScreenshots = false;
                    allScreenshots = new File[0];
                    metadataCache.clear();
                    applyFilter();
                    if (reloadRequested) { reloadRequested = false; loadScreenshots(); }
                });
                return;
            }
            // The extension test is case-insensitive, so SHOT.PNG is listed too. listFiles returns
            // null on an I/O error, which is treated as an empty folder.
            File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".png"));
            if (files == null) files = new File[0];

            // Favourites sort ahead of everything else, and the snapshotted mode orders files
            // within each group. With DATE_DESC, for example, an old favourite still precedes a
            // non-favourite taken today.
            Arrays.sort(files, (a, b) -> {
                boolean fa = favs.contains(a.getName());
                boolean fb = favs.contains(b.getName());
                if (fa != fb) return fa ? -1 : 1;
                return switch (mode) {
                    case DATE_DESC -> Long.compare(b.lastModified(), a.lastModified());
                    case DATE_ASC  -> Long.compare(a.lastModified(), b.lastModified());
                    case NAME_ASC  -> a.getName().compareToIgnoreCase(b.getName());
                    case NAME_DESC -> b.getName().compareToIgnoreCase(a.getName());
                };
            });

            // Effectively final copy so the lambda below can capture the sorted array.
            File[] sorted = files;
            field_22787.execute(() -> {
                isLoadingScreenshots = false;
                allScreenshots = sorted;
                // Metadata is re-read for every file on each load, so entries for renamed or
                // deleted files do not linger.
                metadataCache.clear();
                for (File f : allScreenshots) {
                    ScreenshotMetadata m = ScreenshotMetadata.getMetadata(field_22787.field_1697, f.getName());
                    if (m != null) metadataCache.put(f, m);
                }
                // Only retain animations for files that still exist on disk
                animationManager.retainOnly(new HashSet<>(Arrays.asList(allScreenshots)));
                // Must run after allScreenshots is replaced, so that the filtered list, scroll
                // bounds and row index all match the new files.
                applyFilter();
                // The viewer walks the filtered list, so its index points there
                if (selectedImage != null) {
                    for (int i = 0; i < filteredScreenshots.length; i++) {
                        if (filteredScreenshots[i].equals(selectedImage)) { selectedImageIndex = i; break; }
                    }
                }
                // Runs last, so the queued load sees the state this one has just written.
                if (reloadRequested) { reloadRequested = false; loadScreenshots(); }
            });
        });
    }

    private void applyFilter() {
        // Case-insensitive substring match on the file name; a blank or whitespace-only query
        // shows everything.
        String q = searchQuery.trim().toLowerCase();
        filteredScreenshots = q.isEmpty() ? allScreenshots :
                Arrays.stream(allScreenshots)
                      .filter(f -> f.getName().toLowerCase().contains(q))
                      .toArray(File[]::new);
        int cols        = getColumns();
        // Ceiling division: 10 files in 4 columns give (10 + 3) / 4 = 3 rows. With 56 px thumbs
        // each row is 62 px, so contentH = 186. With field_22790 = 240 the band is 240 - 50 - 46 =
        // 144 px, which makes maxScrollOffset 42.
        int rowCount    = (filteredScreenshots.length + cols - 1) / cols;
        int contentH    = rowCount * (getThumbH() + getGap());
        int viewH       = field_22790 - GRID_TOP - GRID_BOTTOM_MARGIN;
        maxScrollOffset = Math.max(0, contentH - viewH);
        // Only the target is clamped here. The drawn offset follows it over the next frames, so a
        // shorter result list scrolls back smoothly instead of jumping.
        targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);
        rebuildSpatialIndex();

        // Keep focusedGridIndex in-bounds after a filter change
        if (focusedGridIndex >= filteredScreenshots.length) {
            // An empty result list sets this to -1, meaning nothing is focused.
            focusedGridIndex = filteredScreenshots.length - 1;
        }
        // Thumbnails for the newly visible rows start loading right away instead of waiting for
        // the next frame.
        scheduleViewportPriorityLoads();
    }

    /** Rebuild the per-row file index. Call whenever filteredScreenshots or columns change. */
    private void rebuildSpatialIndex() {
        int cols = getColumns();
        int rows = (filteredScreenshots.length + cols - 1) / cols;
        rowFirstIndex = new int[rows];
        // Every row is full except possibly the last, so row r starts at r * cols. The array
        // length is the row count that getHoveredFile bounds-checks against.
        for (int r = 0; r < rows; r++) rowFirstIndex[r] = r * cols;
        cachedColumns = cols;
    }

    /** Kick off loads for the visible viewport first so they're ready before the off-screen padding. */
    private void scheduleViewportPriorityLoads() {
        // Nothing is loaded when the list is empty or the row index has not been built;
        // rowFirstIndex is consulted only for its length.
        if (filteredScreenshots == null || filteredScreenshots.length == 0 || rowFirstIndex == null || rowFirstIndex.length == 0) return;
        int rowH = getThumbH() + getGap();
        int cols = getColumns();
        // Use the last known scroll offset
        int firstVisible = Math.max(0, ((int) currentScrollOffset - 100) / rowH);  // 100px lead-in
        int lastVisible  = Math.min((rowFirstIndex.length - 1),
                                    ((int) currentScrollOffset + field_22790 - GRID_TOP + 100) / rowH);
        // Loads whole rows from the first to the last visible one and skips files already cached
        // or in flight, so calling this every frame only starts new loads.
        for (int i = firstVisible * cols; i < Math.min(filteredScreenshots.length, (lastVisible + 1) * cols); i++) {
            File f = filteredScreenshots[i];
            if (!textureCache.containsKey(f) && !loadingFutures.containsKey(f)) {
                getOrLoadTexture(f);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Render entry point
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // ── Debounced search filter ───────────────────────────────────────────
        if (searchDebounceFrames > 0 && --searchDebounceFrames == 0) {
            // The decrement happens only while the counter is positive. With
            // SEARCH_DEBOUNCE_FRAMES = 2 the filter runs on the second frame after the last
            // keystroke and then stays idle.
            applyFilter();
        }

        lastMouseX = mouseX;
        lastMouseY = mouseY;

        // Full-screen base background
        graphics.method_25294(0, 0, field_22789, field_22790, BG_SCREEN);

        if (selectedImage != null) {
            // A viewer opened before its texture finished loading picks the texture up here, on
            // the first frame after it lands in textureCache.
            if (selectedImageId == null) selectedImageId = textureCache.get(selectedImage);
            renderFullscreenMode(graphics, mouseX, mouseY, delta);
        } else {
            renderGalleryMode(graphics, mouseX, mouseY, delta);
        }

        renderNotification(graphics, delta);
        // Base screen drawing runs last, after the active mode and the toast.
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Gallery mode
    // ══════════════════════════════════════════════════════════════════════════

    private void renderGalleryMode(class_332 graphics, int mx, int my, float delta) {
        // The grid is drawn first and the bars are painted over it, so thumbnails scrolled under
        // the header or footer are hidden. Menus and modals come last so they sit on top.
        renderGalleryGrid(graphics, mx, my, delta);
        renderHeaderBar(graphics, mx, my);
        renderFooterBar(graphics, mx, my);
        renderScrollbar(graphics);

        if (contextMenuFile != null) renderGalleryCtxMenu(graphics, mx, my);
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) renderDeleteModal(graphics, mx, my);
        if (isRenaming) renderRenameModal(graphics, mx, my);
    }

    // ── Header ────────────────────────────────────────────────────────────────

    private void renderHeaderBar(class_332 graphics, int mx, int my) {
        graphics.method_25294(0, 0, field_22789, HEADER_H, BG_BAR);
        graphics.method_25294(0, HEADER_H - 1, field_22789, HEADER_H, BORDER_IDLE);

        // 20 px buttons centred in the 40 px header: y = (40 - 20) / 2 = 10.
        int btnH = 20, btnY = (HEADER_H - btnH) / 2;

        // Folder button
        folderBtnW = BTN_FOLDER_W; folderBtnX = 14; folderBtnY = btnY;
        hoverFolder = isInBounds(mx, my, folderBtnX, folderBtnY, folderBtnW, btnH);
        drawBtn(graphics, folderBtnX, folderBtnY, folderBtnW, btnH,
                "Folder", hoverFolder, hoverFolder ? BORDER_HOVER : BORDER_IDLE);

        // Select button
        String selLabel  = selectMode ? "Select: ON" : "Select";
        // Buttons run left to right from x = 14 with 6 px gaps, so Folder spans 14–82 and Select
        // starts at 88.
        selectBtnW = BTN_SELECT_W; selectBtnX = folderBtnX + folderBtnW + 6; selectBtnY = btnY;
        hoverSelect = isInBounds(mx, my, selectBtnX, selectBtnY, selectBtnW, btnH);
        int    selBorder = selectMode ? ACCENT_GREEN : hoverSelect ? BORDER_HOVER : BORDER_IDLE;
        drawBtn(graphics, selectBtnX, selectBtnY, selectBtnW, btnH, selLabel, hoverSelect, selBorder);

        // Sort button (right side)
        String sortLabel = "↕ " + sortMode.label;
        // Sort is right-aligned 14 px from the edge.
        sortBtnW = BTN_SORT_W; sortBtnX = field_22789 - 14 - sortBtnW; sortBtnY = btnY;
        hoverSort = isInBounds(mx, my, sortBtnX, sortBtnY, sortBtnW, btnH);
        drawBtn(graphics, sortBtnX, sortBtnY, sortBtnW, btnH, sortLabel, hoverSort, hoverSort ? BORDER_HOVER : BORDER_IDLE);

        // Search field (fills gap between select + sort)
        searchFldX = selectBtnX + selectBtnW + 10;
        // The search field takes whatever space is left between Select and Sort, with 10 px
        // margins; it is not drawn at all when that space is 30 px or less.
        searchFldW = sortBtnX - 10 - searchFldX;
        searchFldY = btnY;
        if (searchFldW > 30) renderSearchField(graphics, searchFldX, searchFldY, searchFldW, btnH, mx, my);
    }

    private void renderSearchField(class_332 graphics, int x, int y, int w, int h, int mx, int my) {
        boolean hov    = isInBounds(mx, my, x, y, w, h);
        int     border = searchFocused ? BORDER_ACTIVE : hov ? BORDER_HOVER : BORDER_IDLE;
        graphics.method_25294(x, y, x + w, y + h, BG_SEARCH);
        drawBorder(graphics, x, y, w, h, border);

        // Text starts 6 px in and may use w - 14 px; 8 px is the text height used for vertical
        // centring.
        int tx = x + 6, ty = y + (h - 8) / 2, maxW = w - 14;
        String text = searchBuffer.toString();

        if (text.isEmpty() && !searchFocused) {
            drawText(graphics, clipR("Search screenshots...", maxW), tx, ty, TEXT_MUTED);
        } else {
            // Clipping from the left keeps the end of the query visible while typing, which is
            // where the caret sits.
            String clipped = clipL(text, maxW);
            drawText(graphics, clipped, tx, ty, TEXT_PRIMARY);
            // The caret blinks every 500 ms and is skipped when it would reach the field's right
            // edge.
            if (searchFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
                int cx2 = tx + this.field_22793.method_1727(clipped);
                if (cx2 < x + w - 4) graphics.method_25294(cx2, ty - 1, cx2 + 1, ty + 9, TEXT_PRIMARY);
            }
        }
    }

    // ── Footer ────────────────────────────────────────────────────────────────

    private void renderFooterBar(class_332 graphics, int mx, int my) {
        int fy = field_22790 - BOTTOM_BAR_HEIGHT;
        graphics.method_25294(0, fy,     field_22789, field_22790, BG_BAR);
        graphics.method_25294(0, fy,     field_22789, fy + 1,      BORDER_IDLE);

        int cx = field_22789 / 2;
        if (!selectedImages.isEmpty()) {
            int count = selectedImages.size();
            String dLabel = "Delete (" + count + ")";
            String fLabel = "★ Favourite";
            int dw = this.field_22793.method_1727(dLabel) + 20;
            int fw = this.field_22793.method_1727(fLabel) + 20;
            // Delete and Favourite are each sized to their label plus 20 px, and the pair is
            // centred with a 12 px gap between them.
            int totalW = dw + 12 + fw;
            int bx = cx - totalW / 2, by = fy + 8;
            delFooterX = bx;         delFooterY = by; delFooterW = dw;
            favFooterX = bx + dw + 12; favFooterY = by; favFooterW = fw;
            hoverDelFooter = isInBounds(mx, my, delFooterX, delFooterY, dw, 20);
            hoverFavFooter = isInBounds(mx, my, favFooterX, favFooterY, fw, 20);

            // The delete button is drawn by hand so its label can be red. Its hover fill is
            // BORDER_IDLE, a lighter grey than BG_BTN.
            graphics.method_25294(delFooterX, delFooterY, delFooterX + dw, delFooterY + 20, hoverDelFooter ? BORDER_IDLE : BG_BTN);
            drawBorder(graphics, delFooterX, delFooterY, dw, 20, hoverDelFooter ? ACCENT_RED : BORDER_IDLE);
            drawText(graphics, dLabel, delFooterX + (dw - this.field_22793.method_1727(dLabel)) / 2, delFooterY + 6, ACCENT_RED);

            drawBtn(graphics, favFooterX, favFooterY, fw, 20, fLabel, hoverFavFooter, hoverFavFooter ? BORDER_HOVER : BORDER_IDLE);
        } else {
            // The count covers the filtered list, so it reports search matches; the plural "s" is
            // dropped for exactly one.
            String count = filteredScreenshots.length + " screenshot" + (filteredScreenshots.length == 1 ? "" : "s");
            drawText(graphics, count, cx - this.field_22793.method_1727(count) / 2, fy + 14, TEXT_MUTED);
        }
    }

    // ── Grid ──────────────────────────────────────────────────────────────────

    private void renderGalleryGrid(class_332 graphics, int mx, int my, float delta) {
        // Wheel momentum decays by SCROLL_FRICTION each frame and is applied before the ease
        // toward the target.
        scrollVelocity      *= SCROLL_FRICTION;
        currentScrollOffset += scrollVelocity;
        // Clamp delta to avoid huge jumps on frame hitches
        float clampedDelta = Math.min(delta * 60.0f, 3.0f);
        // Moves a fraction of the remaining distance each frame. Because of the clamp that
        // fraction never exceeds 0.18 * 3 = 0.54, so easing alone cannot overshoot the target.
        currentScrollOffset += (targetScrollOffset - currentScrollOffset) * (0.18f * clampedDelta);
        // The final clamp stops velocity drift from pushing past either end.
        currentScrollOffset  = Math.max(0, Math.min(maxScrollOffset, currentScrollOffset));

        // Runs every frame so that scrolling starts loads for rows coming into view.
        scheduleViewportPriorityLoads();

        if (filteredScreenshots == null || filteredScreenshots.length == 0) {
            renderEmptyState(graphics);
            return;
        }

        int cellW = getThumbW(), cellH = getThumbH(), gap = getGap(), startX = getSidePad();
        int rowH  = cellH + gap;
        int cols  = getColumns();
        // Suppress grid hover whenever the context menu or bulk delete modal is open
        boolean menuOpen = contextMenuFile != null || bulkDeleteConfirmOpen;
        // Read live from config, so a favourite toggled in a menu shows its star at once, before
        // the reload re-sorts the list.
        Set<String> favs = ScreenshotGalleryConfig.getInstance().favorites;

        // Limits drawing to the grid band until the matching call after the loop, so partly
        // scrolled rows are cut at the header and footer edges.
        graphics.method_44379(0, GRID_TOP, field_22789, field_22790 - GRID_BOTTOM_MARGIN);

        for (int i = 0; i < filteredScreenshots.length; i++) {
            File file = filteredScreenshots[i];
            int  row  = i / cols, col = i % cols;
            int  imgX = startX + col * (cellW + gap);
            int  imgY = GRID_TOP + row * rowH - (int) currentScrollOffset;

            // Cells wholly above or below the band are skipped, and their animations are not
            // updated.
            if (imgY + cellH < GRID_TOP) continue;
            if (imgY > field_22790 - GRID_BOTTOM_MARGIN) continue;

            // Hover needs the pointer inside the grid band as well as inside the cell, so a cell
            // tucked under the header cannot light up. No cell reacts while a menu or the bulk
            // delete modal is open.
            boolean inGrid  = my >= GRID_TOP && my < field_22790 - GRID_BOTTOM_MARGIN && !menuOpen;
            boolean hovered = inGrid && mx >= imgX && mx < imgX + cellW && my >= imgY && my < imgY + cellH;
            boolean focused = (i == focusedGridIndex);
            boolean selected = selectedImages.contains(file);

            // A keyboard-focused cell animates exactly like a hovered one.
            animationManager.update(file, hovered || focused, selected, delta);
            float hAnim = animationManager.ease(animationManager.getHover(file));
            float sAnim = animationManager.easeSpring(animationManager.getSelection(file), 1.5f);
            AnimationManager.ShakeOffset shake = animationManager.getShakeOffset(file);

            // Shake offsets are rounded to whole pixels and move the border, card and texture
            // together.
            int sX = imgX + Math.round(shake.x);
            int sY = imgY + Math.round(shake.y);

            // Border for active states
            int borderCol = selected ? ACCENT_GREEN : (hovered || focused) ? BORDER_ACTIVE : BORDER_IDLE;
            // The border rectangle is one pixel larger on each side and is overdrawn by the card
            // fill, leaving a 1 px frame.
            graphics.method_25294(sX - 1, sY - 1, sX + cellW + 1, sY + cellH + 1, borderCol);
            graphics.method_25294(sX, sY, sX + cellW, sY + cellH, BG_CARD);

            // Draw texture
            class_2960 tex = textureCache.get(file);
            if (tex != null) {
                // The texture is stretched to the cell whatever its real aspect. An uncached file
                // shows only the empty card until its load finishes.
                graphics.method_25290(tex, sX, sY, 0, 0, cellW, cellH, cellW, cellH);
            }

            // The overlay and caption are drawn only while the eased hover value is above zero,
            // and both fade with it.
            if (hAnim > 0) {
                renderHoverOverlay(graphics, sX, sY, cellW, cellH, hAnim);
                renderThumbOverlayText(graphics, file, sX, sY, cellW, cellH, hAnim, metadataCache.get(file));
            }

            // Drawn last so the checkmark and star sit above the hover gradient.
            renderThumbUI(graphics, sX, sY, cellW, cellH, favs.contains(file.getName()), selected, sAnim);
        }
        graphics.method_44380();
    }

    private void renderHoverOverlay(class_332 graphics, int x, int y, int w, int h, float alpha) {
        // Darkens the bottom 44 px, or the whole cell if it is shorter, in four bands of rising
        // opacity that imitate a gradient. At full hover the alpha bytes are 20, 70, 140 and 198;
        // the colour part is 0, so the bands are black.
        int gradH = Math.min(h, 44);
        int gy = y + h - gradH;
        graphics.method_25294(x, gy, x + w, gy + gradH / 4,   (Math.min(255, (int)(alpha * 20))  << 24));
        graphics.method_25294(x, gy + gradH / 4, x + w, gy + gradH / 2, (Math.min(255, (int)(alpha * 70))  << 24));
        graphics.method_25294(x, gy + gradH / 2, x + w, gy + 3 * gradH / 4, (Math.min(255, (int)(alpha * 140)) << 24));
        graphics.method_25294(x, gy + 3 * gradH / 4, x + w, y + h,    (Math.min(255, (int)(alpha * 198)) << 24));
    }

    private void renderThumbOverlayText(class_332 graphics, File file, int x, int y, int w, int h, float hAnim, ScreenshotMetadata meta) {
        int alpha = (int)(hAnim * 255);
        // Two caption lines at the bottom: the name 18 px up and the position 9 px below it.
        int ty = y + h - 18;
        String name = file.getName();
        if (name.toLowerCase().endsWith(".png")) name = name.substring(0, name.length() - 4);
        name = clipR(name, w - 8);
        drawText(graphics, name, x + 4, ty, (alpha << 24) | 0xCCCCCC);

        if (meta != null) {
            // Coordinates are cast to int, which truncates toward zero, so -3.7 shows as -3.
            String pos  = (int) meta.x + " " + (int) meta.y + " " + (int) meta.z;
            String dim  = meta.shortDimension();
            String info = (dim != null && !dim.isEmpty()) ? pos + " · " + dim : pos;
            info = clipR(info, w - 8);
            // Alpha from the hover animation is combined with fixed RGB colours so the caption
            // fades in with the overlay.
            drawText(graphics, info, x + 4, ty + 9, (alpha << 24) | 0x4ECF8A);
        }
    }

    private void renderThumbUI(class_332 graphics, int x, int y, int w, int h, boolean isFav, boolean selected, float sAnim) {
        // Selection Checkmark
        if (sAnim > 0) {
            // The checkmark badge fades with the selection spring; its alpha peaks at 200 out of
            // 255.
            int alpha = (int)(sAnim * 200);
            graphics.method_25294(x + 2, y + 2, x + 14, y + 14, alpha << 24);
            drawText(graphics, "§f✔", x + 3, y + 3, (alpha << 24) | 0xFFFFFF);
        }
        // Favorite Star
        if (isFav) {
            // When the checkmark is present the star moves 14 px right so the two badges do not
            // overlap.
            int ox = selected ? 14 : 0;
            graphics.method_25294(x + ox + 1, y + 1, x + ox + 13, y + 13, 0x88000000);
            drawText(graphics, "★", x + ox + 2, y + 2, ACCENT_GOLD);
        }
    }

    private void renderEmptyState(class_332 graphics) {
        // Centred in the grid band rather than on the whole screen; the wording depends on whether
        // a search is active.
        int cx = field_22789 / 2, cy = (GRID_TOP + field_22790 - GRID_BOTTOM_MARGIN) / 2;
        String l1 = searchQuery.isEmpty() ? "No screenshots yet" : "No results for \"" + searchQuery + "\"";
        String l2 = searchQuery.isEmpty() ? "Press F2 to take one" : "Try a different search";
        drawText(graphics, l1, cx - this.field_22793.method_1727(l1) / 2, cy - 6, 0xFF888888);
        drawText(graphics, l2, cx - this.field_22793.method_1727(l2) / 2, cy + 8, TEXT_MUTED);
    }

    // ── Gallery ctx menu ──────────────────────────────────────────────────────

    private void renderGalleryCtxMenu(class_332 graphics, int mx, int my) {
        var cfg    = ScreenshotGalleryConfig.getInstance();
        boolean fav     = cfg.favorites.contains(contextMenuFile.getName());
        boolean hasMeta = metadataCache.containsKey(contextMenuFile);
        String[] items  = galleryCtxItems(fav);
        ctxW = ctxWidth(items);
        // The menu opens at the click point but is pushed back inside the screen and below the
        // grid top. clamp lets the lower bound win when the menu is wider than the space, which
        // pins it at x = 4.
        ctxX = clamp(contextMenuX, 4, field_22789 - ctxW - 4);
        ctxY = clamp(contextMenuY, GRID_TOP + 2, field_22790 - CTX_H - 4);

        // The hover index is stored each frame; the click handler computes its own hit from the
        // same rectangle.
        contextMenuHoverIdx = hitCtx(mx, my, ctxX, ctxY, ctxW);
        // The third entry (Copy /tp) is greyed when the file has no metadata, and the fifth
        // (Delete) is red. These positions must match galleryCtxItems and executeGalleryCtxItem.
        renderCtxPanel(graphics, items, ctxX, ctxY, ctxW, contextMenuHoverIdx,
                new boolean[]{ false, false, !hasMeta, false, false }, new boolean[]{ false, false, false, false, true });
    }

    private String[] galleryCtxItems(boolean fav) {
        // This order is the contract with executeGalleryCtxItem, which switches on positions 0 to
        // 4.
        return new String[]{ "↗ Open in Folder", "⎘ Copy Path", "⎘ Copy /tp",
                             fav ? "★ Remove Favourite" : "★ Favourite", "Delete" };
    }

    // ── Scrollbar ─────────────────────────────────────────────────────────────

    private void renderScrollbar(class_332 graphics) {
        // No bar is drawn when nothing can scroll.
        if (filteredScreenshots.length == 0 || maxScrollOffset <= 0) return;
        long elapsed = System.currentTimeMillis() - lastScrollTime;
        // Alpha moves toward fully visible for 1.5 s after the last scroll and toward zero
        // afterwards, covering 12% of the gap per frame. Below 0.02 it snaps to 0 and drawing
        // stops.
        float tgt    = (elapsed < SCROLLBAR_FADE_MS) ? 1.0f : 0.0f;
        scrollbarAlpha += (tgt - scrollbarAlpha) * 0.12f;
        if (scrollbarAlpha < 0.02f) { scrollbarAlpha = 0; return; }

        int trackX = field_22789 - SCROLLBAR_WIDTH - 3;
        int trackT = GRID_TOP      + 4;
        int trackB = field_22790 - GRID_BOTTOM_MARGIN - 4;
        int trackH = trackB - trackT;

        graphics.method_25294(trackX, trackT, trackX + SCROLLBAR_WIDTH, trackB,
                ((int)(scrollbarAlpha * 30) << 24) | 0x00FFFFFF);

        // The thumb's size is the visible share of the content. With maxScrollOffset 42 and a 144
        // px band, content is 186 px and the ratio is about 0.77, so a 136 px track gives a 105 px
        // thumb. It never shrinks below 16 px.
        float contentH = maxScrollOffset + (field_22790 - GRID_TOP - GRID_BOTTOM_MARGIN);
        float viewRatio = (field_22790 - GRID_TOP - GRID_BOTTOM_MARGIN) / contentH;
        int thumbH  = Math.max(16, (int)(trackH * viewRatio));
        float ratio = maxScrollOffset > 0 ? currentScrollOffset / maxScrollOffset : 0;
        // The thumb position follows the drawn offset, not the target.
        int thumbY  = trackT + (int)(ratio * (trackH - thumbH));
        int ta      = Math.min(255, (int)(scrollbarAlpha * 200));
        int sbRGB   = 0x4ECF8A;  // ACCENT_GREEN
        int hlRGB   = 0xAAFFFF;  // slightly brighter highlight
        graphics.method_25294(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbH, (ta << 24) | sbRGB);
        // A 1 px brighter strip along the thumb's left edge.
        graphics.method_25294(trackX, thumbY, trackX + 1, thumbY + thumbH, (ta << 24) | hlRGB);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Fullscreen / viewer mode
    // ══════════════════════════════════════════════════════════════════════════

    private void renderFullscreenMode(class_332 graphics, int mx, int my, float delta) {
        // The menu and then the modals are drawn above the image and bars. Only the single-file
        // delete modal can appear here; bulk delete is opened only from the gallery footer.
        renderViewerTopBar(graphics, mx, my);
        renderViewerImage(graphics, mx, my);
        renderViewerInfoBar(graphics, mx, my);
        renderViewerFooterBar(graphics, mx, my);
        if (viewerCtxOpen)   renderViewerCtxMenu(graphics, mx, my);
        if (deleteConfirmOpen) {
            renderDeleteModal(graphics, mx, my);
        }
        if (isRenaming) renderRenameModal(graphics, mx, my);
    }

    // ── Viewer top bar ────────────────────────────────────────────────────────

    private void renderViewerTopBar(class_332 graphics, int mx, int my) {
        graphics.method_25294(0, 0, field_22789, VIEWER_TOP_H, BG_BAR);
        graphics.method_25294(0, VIEWER_TOP_H - 1, field_22789, VIEWER_TOP_H, BORDER_VIEWER);

        String fname = selectedImage != null ? selectedImage.getName() : "";
        fname = clipR(fname, field_22789 - 160);
        int fw = this.field_22793.method_1727(fname);
        drawText(graphics, fname, (field_22789 - fw) / 2, 16, TEXT_PRIMARY);

        String ctr = (selectedImageIndex + 1) + " / " + filteredScreenshots.length;
        int cw = this.field_22793.method_1727(ctr);
        drawText(graphics, ctr, field_22789 - 14 - cw, 16, TEXT_MUTED);
    }

    // ── Viewer image ─────────────────────────────────────────────────────────

    private void renderViewerImage(class_332 graphics, int mx, int my) {
        // The image area sits between the 40 px title bar and the info bar plus footer. 120 px of
        // width and 32 px of height are kept free for the arrows and padding.
        int areaY1 = VIEWER_TOP_H, areaY2 = field_22790 - VIEWER_INFO_H - VIEWER_FOOTER_H;
        int areaH  = areaY2 - areaY1, availW = field_22789 - 120, availH = areaH - 32;

        // A 16:9 aspect is assumed until the decoded size has been cached.
        float iw = 16, ih = 9;
        if (selectedImage != null &&
                imageWidthCache.containsKey(selectedImage) &&
                imageHeightCache.containsKey(selectedImage)) {
            iw = imageWidthCache.get(selectedImage);
            ih = imageHeightCache.get(selectedImage);
        }
        float aspect = iw / ih;
        int imgW, imgH;
        // Fits the image inside the area without cropping; when the area is relatively wider than
        // the image, height is the limit. With field_22789 = 400 and field_22790 = 240, 280 × 92
        // px is available, and 280 / 92 ≈ 3.04 > 16/9, so the height is 92 and the width round(92
        // × 1.78) = 164.
        if ((float) availW / availH > aspect) {
            imgH = availH;
            imgW = Math.round(imgH * aspect);
        } else {
            imgW = availW;
            imgH = Math.round(imgW / aspect);
        }

        int imgX = (field_22789 - imgW) / 2;
        int imgY = areaY1 + (areaH - imgH) / 2;

        // A one-pixel frame around the image.
        graphics.method_25294(imgX - 1, imgY - 1, imgX + imgW + 1, imgY + imgH + 1, 0xFF222222);
        if (selectedImageId != null) {
            graphics.method_25290(selectedImageId, imgX, imgY, 0, 0, imgW, imgH, imgW, imgH);
        } else {
            graphics.method_25294(imgX, imgY, imgX + imgW, imgY + imgH, BG_CARD);
            String ldg = "Loading...";
            drawText(graphics, ldg, imgX + (imgW - this.field_22793.method_1727(ldg)) / 2,
                    imgY + imgH / 2 - 4, TEXT_MUTED);
        }

        int arrowCY = areaY1 + areaH / 2;
        // 36 px arrow buttons, 12 px from each side and vertically centred on the image area;
        // their positions are stored for the click handler.
        leftArrowX  = 12;            leftArrowY  = arrowCY - 18;
        rightArrowX = field_22789 - 48; rightArrowY = arrowCY - 18;
        hoverLeftArrow  = isInBounds(mx, my, leftArrowX,  leftArrowY,  36, 36);
        hoverRightArrow = isInBounds(mx, my, rightArrowX, rightArrowY, 36, 36);
        renderNavArrow(graphics, leftArrowX,  leftArrowY,  "‹", hoverLeftArrow);
        renderNavArrow(graphics, rightArrowX, rightArrowY, "›", hoverRightArrow);
    }

    private void renderNavArrow(class_332 graphics, int x, int y, String ch, boolean hov) {
        graphics.method_25294(x, y, x + 36, y + 36, hov ? BG_BTN_HOVER : BG_BTN);
        drawBorder(graphics, x, y, 36, 36, hov ? BORDER_HOVER : 0xFF333333);
        // The glyph is centred in the 36 px square, using 8 px as the text height.
        int tx = x + (36 - this.field_22793.method_1727(ch)) / 2, ty = y + (36 - 8) / 2;
        drawText(graphics, ch, tx, ty, hov ? TEXT_PRIMARY : 0xFFAAAAAA);
    }

    // ── Viewer info bar ───────────────────────────────────────────────────────

    private void renderViewerInfoBar(class_332 graphics, int mx, int my) {
        int iy = field_22790 - VIEWER_INFO_H - VIEWER_FOOTER_H;
        graphics.method_25294(0, iy, field_22789, iy + VIEWER_INFO_H, BG_SCREEN);
        graphics.method_25294(0, iy, field_22789, iy + 1, BORDER_VIEWER);

        // Reset seed label rect each frame so hover/click is always correct
        seedLabelX1 = seedLabelY1 = seedLabelX2 = seedLabelY2 = -1;
        // Zero means no seed label this frame. The seed value and the -1 rectangle stay that way
        // when there is no metadata or the seed is zero, so clicks there do nothing.
        seedValue = 0;

        ScreenshotMetadata m = selectedImage != null ? metadataCache.get(selectedImage) : null;
        if (m == null) return;

        int  pad    = 14, row1Y = iy + 8, row2Y = iy + 22;
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
        String coords = String.format(Locale.ROOT, "X: %.2f  Y: %.2f  Z: %.2f", m.x, m.y, m.z);
        // Orientation is appended only when either angle is non-zero.
        if (m.yaw != 0 || m.pitch != 0) {
            coords += String.format("  ·  Yaw %.1f°  Pitch %.1f°", m.yaw, m.pitch);
        }
        drawText(graphics, coords, pad, row1Y, ACCENT_GREEN);

        String dim = m.shortDimension() != null ? m.shortDimension() : "";
        String biome = m.shortBiome()     != null ? m.shortBiome()     : "";
        String world = m.worldName        != null ? m.worldName        : "";
        // Joins the non-empty parts with " · " separators; when every part is empty the pill is
        // not drawn.
        String pill = dim + (biome.isEmpty() ? "" : " · " + biome) + (world.isEmpty() ? "" : " · " + world);

        if (!pill.isEmpty()) {
            int pw = this.field_22793.method_1727(pill) + 16, ph = 16;
            // Right-aligned, and (40 / 2 - 16) / 2 = 2 px below the top of the bar, never closer
            // than 2 px.
            int px = field_22789 - pad - pw, py = iy + (VIEWER_INFO_H / 2 - ph) / 2;
            if (py < iy + 2) py = iy + 2;
            graphics.method_25294(px, py, px + pw, py + ph, BG_CARD);
            drawBorder(graphics, px, py, pw, ph, BORDER_IDLE);
            drawText(graphics, pill, px + 8, py + (ph - 8) / 2, TEXT_PRIMARY);
        }

        // A seed of 0 is treated as absent.
        if (m.seed != 0) {
            String seedStr = "Seed: " + m.seed;
            int sw   = this.field_22793.method_1727(seedStr);
            boolean seedHov = isInBounds(mx, my, pad - 2, row2Y - 2, sw + 4, 12);
            // Brighten on hover
            graphics.method_25294(pad - 3, row2Y - 2, pad + sw + 3, row2Y + 10,
                    seedHov ? 0x33226622 : 0x22002200);
            drawText(graphics, seedStr, pad, row2Y, seedHov ? 0xFF88FF88 : 0xFF55AA55);
            // Store for hit-test in mouseClicked
            seedLabelX1 = pad - 3; seedLabelY1 = row2Y - 2;
            seedLabelX2 = pad + sw + 3; seedLabelY2 = row2Y + 10;
            seedValue   = m.seed;
        }
    }

    // ── Viewer footer ─────────────────────────────────────────────────────────

    private void renderViewerFooterBar(class_332 graphics, int mx, int my) {
        int fy = field_22790 - VIEWER_FOOTER_H;
        graphics.method_25294(0, fy, field_22789, field_22790, BG_BAR);
        graphics.method_25294(0, fy, field_22789, fy + 1, 0xFF222222);

        String lbl = "← Back to Gallery";
        // The back button is sized to its label plus 20 px and centred in the footer; its geometry
        // is stored for clicks.
        backFooterW = this.field_22793.method_1727(lbl) + 20; backFooterH = 20;
        backFooterX = (field_22789 - backFooterW) / 2;
        backFooterY = fy + (VIEWER_FOOTER_H - backFooterH) / 2;
        hoverBackFooter = isInBounds(mx, my, backFooterX, backFooterY, backFooterW, backFooterH);
        drawBtn(graphics, backFooterX, backFooterY, backFooterW, backFooterH,
                lbl, hoverBackFooter, hoverBackFooter ? BORDER_HOVER : BORDER_IDLE);
    }

    // ── Viewer ctx menu ───────────────────────────────────────────────────────

    private void renderViewerCtxMenu(class_332 graphics, int mx, int my) {
        var cfg = ScreenshotGalleryConfig.getInstance();
        // Both flags are false when no image is selected, which greys Copy /tp.
        boolean fav     = selectedImage != null && cfg.favorites.contains(selectedImage.getName());
        boolean hasMeta = selectedImage != null && metadataCache.containsKey(selectedImage);
        String[] items  = viewerCtxItems(fav);
        viewerCtxPanelW = ctxWidth(items);
        viewerCtxPanelX = clamp(viewerCtxX, 4, field_22789 - viewerCtxPanelW - 4);
        viewerCtxPanelY = clamp(viewerCtxY, VIEWER_TOP_H + 2, field_22790 - CTX_H - 4);
        viewerCtxHoverIdx = hitCtx(mx, my, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW);
        // Here the second entry, Copy /tp, is the one greyed without metadata, matching
        // viewerCtxItems and executeViewerCtxItem.
        renderCtxPanel(graphics, items, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW, viewerCtxHoverIdx,
                new boolean[]{ false, !hasMeta, false, false, false }, new boolean[]{ false, false, false, false, true });
    }

    private String[] viewerCtxItems(boolean fav) {
        return new String[]{ "⎘ Copy Image", "⎘ Copy /tp", "✏ Rename",
                             fav ? "★ Remove Favourite" : "★ Favourite", "Delete" };
    }

    // ── Shared ctx helpers ────────────────────────────────────────────────────

    private int ctxWidth(String[] items) {
        int mx = 0;
        for (String s : items) mx = Math.max(mx, this.field_22793.method_1727(s));
        // Widest label plus 10 px on each side (text starts at x + 10) and 4 px spare.
        return mx + 20 + 4;
    }

    private int hitCtx(int mx, int my, int x, int y, int w) {
        // Tests the whole panel first, then walks the rows from the 2 px top pad. With the panel
        // at y = 100, rows 0–3 cover 102–181, the separator at 182–190 returns -1, and Delete
        // covers 191–210.
        if (!isInBounds(mx, my, x, y, w, CTX_H)) return -1;
        int iy = y + 2;  // top padding (same as renderCtxPanel)
        for (int i = 0; i < 5; i++) {
            if (i == 4) iy += CTX_DIV_H;  // separator gap before Delete
            if (my >= iy && my < iy + CTX_ITEM_H) return i;
            iy += CTX_ITEM_H;
        }
        return -1;
    }

    // items5: the 5 action labels; grayed: which items are greyed (no hover highlight); red: which items are drawn red
    private void renderCtxPanel(class_332 graphics, String[] items5, int x, int y, int w,
                                int hovIdx, boolean[] grayed, boolean[] red) {
        // Drop shadow
        graphics.method_25294(x + 2, y + 2, x + w + 2, y + CTX_H + 2, 0x55000000);
        graphics.method_25294(x, y, x + w, y + CTX_H, CTX_BG);
        drawBorder(graphics, x, y, w, CTX_H, CTX_BORDER);

        int iy = y + 2;  // 2px top padding
        for (int i = 0; i < 5; i++) {
            if (i == 4) {
                // Separator line before Delete
                graphics.method_25294(x + 4, iy + CTX_DIV_H / 2, x + w - 4, iy + CTX_DIV_H / 2 + 1, CTX_BORDER);
                iy += CTX_DIV_H;
            }
            // Null flag arrays mean nothing is greyed or red.
            boolean isGrayed = grayed != null && grayed[i];
            boolean isRed    = red    != null && red[i];
            // Greyed rows never show hover, but hitCtx still reports their index, so the action
            // handlers check for missing metadata themselves.
            boolean isHov    = hovIdx == i && !isGrayed;
            if (isHov) graphics.method_25294(x, iy, x + w, iy + CTX_ITEM_H, BG_BTN_HOVER);
            int col = isRed ? 0xFFE07070 : isGrayed ? 0xFF555555 : 0xFFCCCCCC;
            drawText(graphics, items5[i], x + 10, iy + (CTX_ITEM_H - 8) / 2, col);
            iy += CTX_ITEM_H;
        }
    }

    // ── Rename modal ──────────────────────────────────────────────────────────

    private void renderRenameModal(class_332 graphics, int mx, int my) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xBB000000);
        // Dims the whole screen, then centres the 300 × 118 panel.
        int dx = (field_22789 - RENAME_MODAL_W) / 2, dy = (field_22790 - RENAME_MODAL_H) / 2;

        graphics.method_25294(dx, dy, dx + RENAME_MODAL_W, dy + RENAME_MODAL_H, 0xFF1A1A1E);
        drawBorder(graphics, dx, dy, RENAME_MODAL_W, RENAME_MODAL_H, CTX_BORDER);

        String title = "✏ Rename Screenshot";
        drawText(graphics, title, dx + (RENAME_MODAL_W - this.field_22793.method_1727(title)) / 2, dy + 10, TEXT_PRIMARY);

        int fx = dx + 15, fy = dy + 32, fh = 20;
        renderRenameField(graphics, fx, fy, RENAME_FIELD_W, fh);

        String saveLbl = "✔ Save", canLbl = "✖ Cancel";
        int    bw = 70, gap = 10;
        // Save and Cancel are 70 px wide with a 10 px gap between them and are centred together:
        // Save starts 75 px left of the modal's centre, Cancel 5 px right of it.
        int    bx1 = dx + RENAME_MODAL_W / 2 - bw - gap / 2;
        int    bx2 = bx1 + bw + gap;
        int    by  = fy + fh + 10;

        boolean hSave = isInBounds(mx, my, bx1, by, bw, MODAL_BTN_H);
        graphics.method_25294(bx1, by, bx1 + bw, by + MODAL_BTN_H, hSave ? BG_BTN_HOVER : BG_BTN);
        drawBorder(graphics, bx1, by, bw, MODAL_BTN_H, hSave ? ACCENT_GREEN : BORDER_IDLE);
        drawText(graphics, saveLbl, bx1 + (bw - this.field_22793.method_1727(saveLbl)) / 2, by + 6, TEXT_PRIMARY);

        boolean hCanc = isInBounds(mx, my, bx2, by, bw, MODAL_BTN_H);
        drawBtn(graphics, bx2, by, bw, MODAL_BTN_H, canLbl, hCanc, hCanc ? BORDER_HOVER : BORDER_IDLE);

        String hint = "Enter to save  •  Esc to cancel";
        drawText(graphics, hint, dx + (RENAME_MODAL_W - this.field_22793.method_1727(hint)) / 2, dy + RENAME_MODAL_H - 14, TEXT_MUTED);

        // Stored after drawing so that the click handler tests the same rectangles.
        renameConfBtnX = bx1; renameConfBtnY = by; renameConfBtnW = bw;
        renameCancBtnX = bx2; renameCancBtnY = by; renameCancBtnW = bw;
    }

    private void renderRenameField(class_332 graphics, int x, int y, int w, int h) {
        graphics.method_25294(x, y, x + w, y + h, BG_SEARCH);
        drawBorder(graphics, x, y, w, h, BORDER_ACTIVE);
        // Visible text width leaves 6 px of padding on each side.
        int maxW = w - 12;
        String full = renameBuffer.toString();

        String preCursor = full.substring(0, Math.min(renameCursor, full.length()));
        int cursorPx = this.field_22793.method_1727(preCursor);

        // Scrolls right when the caret passes maxW - 4 from the window start and left when it
        // moves before the window, so the caret stays inside the field as it moves or as the text
        // grows.
        if (cursorPx - renameScrollOff > maxW - 4) renameScrollOff = cursorPx - maxW + 4;
        if (cursorPx < renameScrollOff) renameScrollOff = Math.max(0, cursorPx);

        int skipped = 0, skip = 0;
        // Turns the pixel offset into a count of leading characters by summing single-character
        // widths. It can skip slightly more than renameScrollOff, so the text shifts by whole
        // characters.
        while (skip < full.length() && skipped < renameScrollOff) {
            skipped += this.field_22793.method_1727(String.valueOf(full.charAt(skip)));
            skip++;
        }

        String visible = clipR(full.substring(skip), maxW);
        int tx = x + 6, ty = y + (h - 8) / 2;

        // The select-all highlight covers only the visible part of the text.
        if (renameAllSelected && !full.isEmpty()) {
            int selW = Math.min(this.field_22793.method_1727(visible), maxW);
            graphics.method_25294(tx - 1, ty - 1, tx + selW + 1, ty + 9, 0x554488FF);
        }

        drawText(graphics, visible, tx, ty, TEXT_PRIMARY);

        if ((System.currentTimeMillis() / 500) % 2 == 0) {
            int cx2 = tx + (cursorPx - renameScrollOff);
            // The caret is kept inside the field even when the window and the caret disagree by a
            // partial character.
            cx2 = Math.max(tx, Math.min(cx2, x + w - 6));
            graphics.method_25294(cx2, ty - 1, cx2 + 1, ty + 9, TEXT_PRIMARY);
        }
    }

    // ── Delete modal ──────────────────────────────────────────────────────────

    private void renderDeleteModal(class_332 graphics, int mx, int my) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xBB000000);
        // Fixed 280 × 100 panel, centred. Cancel sits left of centre and Delete right of it, 80 px
        // each with a 12 px gap.
        int mw = 280, mh = 100, dx = (field_22789 - mw) / 2, dy = (field_22790 - mh) / 2;

        graphics.method_25294(dx, dy, dx + mw, dy + mh, 0xFF1A1A1E);
        drawBorder(graphics, dx, dy, mw, mh, CTX_BORDER);

        // The bulk count is read live from selectedImages.
        String title = bulkDeleteConfirmOpen ? "Delete " + selectedImages.size() + " screenshots?" : "Delete screenshot?";
        drawText(graphics, title, dx + (mw - this.field_22793.method_1727(title)) / 2, dy + 12, TEXT_PRIMARY);

        String sub = "This cannot be undone.";
        drawText(graphics, sub, dx + (mw - this.field_22793.method_1727(sub)) / 2, dy + 26, TEXT_MUTED);

        int bw = 80, gap = 12;
        delCancBtnX = dx + mw / 2 - bw - gap / 2; delCancBtnY = dy + 60; delCancBtnW = bw;
        delConfBtnX = delCancBtnX + bw + gap;      delConfBtnY = dy + 60; delConfBtnW = bw;

        hoverDelCanc = isInBounds(mx, my, delCancBtnX, delCancBtnY, bw, MODAL_BTN_H);
        hoverDelConf = isInBounds(mx, my, delConfBtnX, delConfBtnY, bw, MODAL_BTN_H);

        drawBtn(graphics, delCancBtnX, delCancBtnY, bw, MODAL_BTN_H, "✖ Cancel", hoverDelCanc, hoverDelCanc ? BORDER_HOVER : BORDER_IDLE);
        graphics.method_25294(delConfBtnX, delConfBtnY, delConfBtnX + bw, delConfBtnY + MODAL_BTN_H,
                hoverDelConf ? BG_BTN_HOVER : BG_BTN);
        drawBorder(graphics, delConfBtnX, delConfBtnY, bw, MODAL_BTN_H, hoverDelConf ? ACCENT_RED : BORDER_IDLE);
        String delLbl = "✔ Delete";
        drawText(graphics, delLbl, delConfBtnX + (bw - this.field_22793.method_1727(delLbl)) / 2, delConfBtnY + 6, ACCENT_RED);
    }

    // ── Notification toast ────────────────────────────────────────────────────

    private void renderNotification(class_332 graphics, float delta) {
        if (notificationText == null) return;
        long elapsed = System.currentTimeMillis() - notificationTime;
        // Expired toasts are cleared here, during rendering.
        if (elapsed >= NOTIFICATION_VISIBLE_MS) { notificationText = null; return; }

        float alpha;
        // Fades in over 200 ms, holds, then fades out between 2500 and 3000 ms. At 2750 ms, for
        // example, alpha = 1 - 250 / 500 = 0.5.
        if      (elapsed < 200)  alpha = elapsed / 200f;
        else if (elapsed > 2500) alpha = 1.0f - (elapsed - 2500) / 500f;
        else                     alpha = 1.0f;

        int textAlpha = (int)(alpha * 255);
        String text = notificationText.getString();
        int tw = this.field_22793.method_1727(text), cx = field_22789 / 2;
        // Placed 60 px above the bottom, just over the footer, in both modes.
        int ny = selectedImage != null ? field_22790 - 36 - 24 : field_22790 - 36 - 24;

        // A background box 10 px wider than the text on each side, at most 200 / 255 opaque.
        graphics.method_25294(cx - tw / 2 - 10, ny - 4, cx + tw / 2 + 10, ny + 14,
                ((int)(alpha * 200) << 24) | 0x101010);
        drawText(graphics, text, cx - tw / 2, ny, (textAlpha << 24) | 0xDDDDDD);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Shared draw helpers
    // ══════════════════════════════════════════════════════════════════════════

    private void drawBtn(class_332 graphics, int x, int y, int w, int h, String label, boolean hov, int border) {
        graphics.method_25294(x, y, x + w, y + h, hov ? BG_BTN_HOVER : BG_BTN);
        drawBorder(graphics, x, y, w, h, border);
        // The label is centred horizontally and vertically, using 8 px as the text height.
        int tx = x + (w - this.field_22793.method_1727(label)) / 2, ty = y + (h - 8) / 2;
        drawText(graphics, label, tx, ty, TEXT_PRIMARY);
    }

    private void drawBorder(class_332 graphics, int x, int y, int w, int h, int color) {
        // Four 1 px strips along the inside of the rectangle, so the border does not enlarge it.
        graphics.method_25294(x,         y,         x + w, y + 1,     color);
        graphics.method_25294(x,         y + h - 1, x + w, y + h,     color);
        graphics.method_25294(x,         y,         x + 1, y + h,     color);
        graphics.method_25294(x + w - 1, y,         x + w, y + h,     color);
    }

    private boolean isInBounds(double mx, double my, int x, int y, int w, int h) {
        // Half-open, so the right and bottom edges count as outside. It takes doubles so raw mouse
        // positions can be passed without casting.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * When hi < lo the result is lo.
     */
    private int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    private String clipR(String s, int maxW) {
        // Drops one character at a time until the text plus ".." fits, but never below one
        // character, so very narrow widths still give a non-empty result such as "a..".
        if (this.field_22793.method_1727(s) <= maxW) return s;
        while (s.length() > 1 && this.field_22793.method_1727(s + "..") > maxW) s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    private String clipL(String s, int maxW) {
        if (this.field_22793.method_1727(s) <= maxW) return s;
        // Binary search for the smallest start index whose suffix fits, relying on suffixes
        // getting narrower as the start moves right. If nothing fits it falls back to the last
        // character alone.
        int low = 0, high = s.length() - 1, ans = s.length() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (this.field_22793.method_1727(s.substring(mid)) <= maxW) {
                ans = mid;
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return s.substring(ans);
    }

    private void drawText(class_332 g, String text, int x, int y, int color) {
        g.method_51433(this.field_22793, text, x, y, color, false);
    }

    private void drawText(class_332 g, class_2561 text, int x, int y, int color) {
        g.method_51439(this.field_22793, text, x, y, color, false);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Input — mouse
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollY) {
        // The wheel is ignored in the viewer and while a gallery menu or the bulk modal is open;
        // the event goes to the base screen instead.
        if (selectedImage != null || contextMenuFile != null || bulkDeleteConfirmOpen) {
            return super.method_25401(mouseX, mouseY, scrollY);
        }
        // One notch with scrollY = 1 subtracts 1 * 45 * 0.4 = 18 from the velocity. The target
        // then leads the current offset by eight times the velocity, 144 px toward the top for one
        // notch from rest, clamped to the scroll range.
        scrollVelocity -= (float) scrollY * SCROLL_IMPULSE * 0.4f;
        targetScrollOffset = Math.max(0, Math.min(maxScrollOffset, currentScrollOffset + scrollVelocity * 8f));
        lastScrollTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        boolean isLeft  = (button == 0);
        boolean isRight = (button == 1);

        if (deleteConfirmOpen || bulkDeleteConfirmOpen) {
            if (isLeft) {
                // Tests the buttons against the positions stored by renderDeleteModal; every other
                // click is swallowed.
                if (isInBounds(mx, my, delConfBtnX, delConfBtnY, delConfBtnW, MODAL_BTN_H)) executeDelete();
                if (isInBounds(mx, my, delCancBtnX, delCancBtnY, delCancBtnW, MODAL_BTN_H)) cancelDelete();
            }
            return true;  // swallow — don't pass through under modal
        }

        if (isRenaming) {
            // Recomputes the modal rectangle the same way renderRenameModal does, so a left click
            // outside it cancels.
            int dx = (field_22789 - RENAME_MODAL_W) / 2, dy = (field_22790 - RENAME_MODAL_H) / 2;
            if (isLeft) {
                if      (isInBounds(mx, my, renameConfBtnX, renameConfBtnY, renameConfBtnW, MODAL_BTN_H)) { finishRenaming();  return true; }
                else if (isInBounds(mx, my, renameCancBtnX, renameCancBtnY, renameCancBtnW, MODAL_BTN_H)) { cancelRenaming(); return true; }
                else if (!isInBounds(mx, my, dx, dy, RENAME_MODAL_W, RENAME_MODAL_H))            { cancelRenaming(); return true; }
            }
            // Always swallow rename modal interaction — don't pass through
            return true;
        }

        // ── Gallery context menu ──────────────────────────────────────────────
        if (contextMenuFile != null) {
            // Any click closes the menu, and only a click on a row runs an action. A click
            // elsewhere just dismisses the menu without reaching the grid.
            int hit = hitCtx((int) mx, (int) my, ctxX, ctxY, ctxW);
            if (hit >= 0) executeGalleryCtxItem(contextMenuFile, hit);
            contextMenuFile = null;
            return true;
        }

        // ── Viewer context menu ───────────────────────────────────────────────
        if (viewerCtxOpen) {
            int hit = hitCtx((int) mx, (int) my, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW);
            if (hit >= 0) executeViewerCtxItem(hit);
            viewerCtxOpen = false;
            return true;
        }

        // ── Fullscreen mode ───────────────────────────────────────────────────
        if (selectedImage != null) {
            if (isLeft  && isInBounds(mx, my, leftArrowX,  leftArrowY,  36, 36)) { navigateImage(-1); return true; }
            if (isLeft  && isInBounds(mx, my, rightArrowX, rightArrowY, 36, 36)) { navigateImage(1);  return true; }
            if (isLeft  && isInBounds(mx, my, backFooterX, backFooterY, backFooterW, backFooterH))   { closeFullscreen(); return true; }
            // Seed label click → copy to clipboard
            if (isLeft && seedLabelX1 >= 0
                    && isInBounds(mx, my, seedLabelX1, seedLabelY1, seedLabelX2 - seedLabelX1, seedLabelY2 - seedLabelY1)
                    && seedValue != 0) {
                field_22787.field_1774.method_1455(String.valueOf(seedValue));
                showNotification("§f✔ Seed copied: " + seedValue);
                return true;
            }
            // A right click anywhere in the viewer opens its menu at the pointer.
            if (isRight) {
                viewerCtxOpen = true; viewerCtxX = (int) mx; viewerCtxY = (int) my;
                return true;
            }
            return super.method_25402(mx, my, button);
        }

        // ── Gallery mode ──────────────────────────────────────────────────────
        if (my < HEADER_H) {
            if (isLeft) {
                // Header clicks never fall through to the grid. Turning Select off also drops the
                // current selection.
                if (isInBounds(mx, my, folderBtnX, folderBtnY, folderBtnW, 20)) { openFileInDesktop(new File(field_22787.field_1697, "screenshots")); return true; }
                if (isInBounds(mx, my, selectBtnX, selectBtnY, selectBtnW, 20)) { selectMode = !selectMode; if (!selectMode) selectedImages.clear(); return true; }
                if (isInBounds(mx, my, sortBtnX,   sortBtnY,   sortBtnW,   20)) {
                    // Advances to the next sort mode, wrapping at the end, and reloads because
                    // sorting happens during loading.
                    sortMode = SortMode.values()[(sortMode.ordinal() + 1) % SortMode.values().length];
                    loadScreenshots(); return true;
                }
                if (isInBounds(mx, my, searchFldX, searchFldY, searchFldW, 20)) { searchFocused = true; return true; }
            }
            return true;  // swallow all header-area mouse events
        }

        // Footer clicks are captured only while the bulk buttons are showing; otherwise clicks on
        // the footer row go on to the checks below.
        if (!selectedImages.isEmpty() && my >= field_22790 - BOTTOM_BAR_HEIGHT) {
            if (isLeft) {
                if (isInBounds(mx, my, delFooterX, delFooterY, delFooterW, 20)) { bulkDeleteConfirmOpen = true; }
                else if (isInBounds(mx, my, favFooterX, favFooterY, favFooterW, 20)) { bulkToggleFavourite(); }
            }
            return true;  // swallow all footer-area mouse events
        }

        // Scrollbar click-to-jump
        if (maxScrollOffset > 0) {
            int trackX = field_22789 - SCROLLBAR_WIDTH - 3;
            // A 6 px strip left of the track also counts, which makes the 3 px bar easier to hit.
            if (mx >= trackX - 6 && mx <= field_22789) {
                int trackTop = GRID_TOP + 4, trackBottom = field_22790 - GRID_BOTTOM_MARGIN - 4; // as renderScrollbar draws it
                if (my >= trackTop && my <= trackBottom) {
                    if (isLeft) {
                        // Maps the click's position on the track straight to an offset. Halfway
                        // down a 136 px track with maxScrollOffset 42 sets the target to 21, and
                        // the draw loop then eases there.
                        float clickRatio = (float)(my - trackTop) / (trackBottom - trackTop);
                        targetScrollOffset = clickRatio * maxScrollOffset;
                        lastScrollTime = System.currentTimeMillis();
                    }
                    return true;
                }
            }
        }

        File hovered = getHoveredFile(mx, my);
        if (hovered != null) {
            if (isLeft) {
                // Ctrl-click or select mode toggles selection, otherwise open directly
                boolean ctrl = class_3675.method_15987(class_310.method_1551().method_22683().method_4490(), 341)
                            || class_3675.method_15987(class_310.method_1551().method_22683().method_4490(), 345);
                // Control is polled from the window because this click handler receives no
                // modifier bits.
                if (!ctrl && !selectMode) {
                    openFullscreen(hovered);
                } else {
                    // Adding a file to the selection also starts its shake animation; removing it
                    // does not.
                    if (selectedImages.contains(hovered)) selectedImages.remove(hovered);
                    else { selectedImages.add(hovered); animationManager.triggerShake(hovered); }
                }
                return true;
            } else if (isRight) {
                // A right click opens the gallery menu for the file under the pointer, anchored at
                // the click.
                contextMenuFile = hovered; contextMenuX = (int) mx; contextMenuY = (int) my;
                return true;
            }
        }

        // A left click that reaches empty space drops search focus.
        if (isLeft) searchFocused = false;
        return super.method_25402(mx, my, button);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Input — keyboard
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public boolean method_25404(int key, int scanCode, int modifiers) {
        // Control comes from the modifier bits; it is used only for the rename shortcuts.
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;

        // ── Rename modal ──────────────────────────────────────────────────────
        if (isRenaming) {
            // While renaming, every key is handled here and swallowed; printable characters arrive
            // separately through method_25400.
            if (key == GLFW.GLFW_KEY_ESCAPE) { cancelRenaming(); return true; }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { finishRenaming(); return true; }

            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                // Backspace after Ctrl+A clears the field; otherwise it deletes the character
                // before the caret.
                if (renameAllSelected) { renameBuffer.setLength(0); renameCursor = 0; renameAllSelected = false; }
                else if (renameCursor > 0) { renameBuffer.deleteCharAt(renameCursor - 1); renameCursor--; }
                return true;
            }
            if (key == GLFW.GLFW_KEY_DELETE) {
                if (renameAllSelected) { renameBuffer.setLength(0); renameCursor = 0; renameAllSelected = false; }
                else if (renameCursor < renameBuffer.length()) renameBuffer.deleteCharAt(renameCursor);
                return true;
            }

            if (key == GLFW.GLFW_KEY_LEFT)  { renameAllSelected = false; if (renameCursor > 0) renameCursor--;               return true; }
            if (key == GLFW.GLFW_KEY_RIGHT) { renameAllSelected = false; if (renameCursor < renameBuffer.length()) renameCursor++; return true; }
            if (key == GLFW.GLFW_KEY_HOME)  { renameAllSelected = false; renameCursor = 0;                                    return true; }
            if (key == GLFW.GLFW_KEY_END)   { renameAllSelected = false; renameCursor = renameBuffer.length();                return true; }

            // Select-all moves the caret to the end, so a following Right or End keeps it there.
            if (ctrl && key == GLFW.GLFW_KEY_A) { renameAllSelected = true; renameCursor = renameBuffer.length(); return true; }
            if (ctrl && key == GLFW.GLFW_KEY_V) {
                String clip = field_22787.field_1774.method_1460();
                if (clip != null && !clip.isEmpty()) {
                    if (renameAllSelected) { renameBuffer.setLength(0); renameCursor = 0; renameAllSelected = false; }
                    // Strips the same characters that method_25400 refuses while renaming, plus
                    // control characters, so pasted text follows the same rules as typed text.
                    String safe = clip.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
                    renameBuffer.insert(renameCursor, safe); renameCursor += safe.length();
                }
                return true;
            }
            return true;  // swallow everything else — don't pass to normal handlers
        }

        // ── Delete confirmation ───────────────────────────────────────────────
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) {
            // Escape cancels and Enter confirms whichever delete dialog is open.
            if (key == GLFW.GLFW_KEY_ESCAPE) { cancelDelete(); return true; }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { executeDelete(); return true; }
            return true;
        }

        // ── Escape ────────────────────────────────────────────────────────────
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape closes the innermost open layer first: gallery menu, viewer menu, viewer,
            // then search focus. Only when none of these is open does it return to the parent
            // screen.
            if (contextMenuFile != null)  { contextMenuFile = null;                    return true; }
            if (viewerCtxOpen)            { viewerCtxOpen   = false;                   return true; }
            if (selectedImage != null)    { closeFullscreen();                         return true; }
            if (searchFocused)            { searchFocused   = false;                   return true; }
            field_22787.method_1507(this.parent);  // back to the parent screen
            return true;
        }

        // ── Search backspace ──────────────────────────────────────────────────
        if (searchFocused && key == GLFW.GLFW_KEY_BACKSPACE) {
            if (searchBuffer.length() > 0) {
                searchBuffer.deleteCharAt(searchBuffer.length() - 1);
                searchQuery = searchBuffer.toString();
                // Filtering waits for the debounce, as it does for typed characters.
                searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
            }
            return true;
        }

        // ── Fullscreen arrow navigation ───────────────────────────────────────
        if (selectedImage != null) {
            // Arrow keys in the viewer wrap past either end through navigateImage.
            if (key == GLFW.GLFW_KEY_LEFT)  { navigateImage(-1); return true; }
            if (key == GLFW.GLFW_KEY_RIGHT) { navigateImage(1);  return true; }
        }

        // ── Grid keyboard navigation ──────────────────────────────────────────
        if (selectedImage == null && !searchFocused && filteredScreenshots.length > 0) {
            int cols = getColumns();
            // With no focus yet, movement starts from the first cell.
            int idx  = Math.max(0, focusedGridIndex);
            boolean moved = false;
            if (key == GLFW.GLFW_KEY_RIGHT) { idx = Math.min(filteredScreenshots.length - 1, idx + 1);      moved = true; }
            if (key == GLFW.GLFW_KEY_LEFT)  { idx = Math.max(0, idx - 1);                                    moved = true; }
            // Up and Down move a whole row and clamp at the ends: with 10 items in 4 columns, Down
            // from index 8 gives min(9, 12) = 9.
            if (key == GLFW.GLFW_KEY_DOWN)  { idx = Math.min(filteredScreenshots.length - 1, idx + cols);     moved = true; }
            if (key == GLFW.GLFW_KEY_UP)    { idx = Math.max(0, idx - cols);                                  moved = true; }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                // Enter needs an existing focus; it does not open the first cell when nothing is
                // focused.
                if (focusedGridIndex >= 0 && focusedGridIndex < filteredScreenshots.length)
                    openFullscreen(filteredScreenshots[focusedGridIndex]);
                return true;
            }
            if (key == GLFW.GLFW_KEY_SPACE) {
                // Space toggles selection on idx, which is the focused cell, or cell 0 when
                // nothing is focused.
                if (idx >= 0 && idx < filteredScreenshots.length) {
                    File f = filteredScreenshots[idx];
                    if (selectedImages.contains(f)) selectedImages.remove(f);
                    else { selectedImages.add(f); animationManager.triggerShake(f); }
                }
                return true;
            }
            // Only a movement key updates the focus and scrolls the cell into view.
            if (moved) { focusedGridIndex = idx; scrollToFocused(); return true; }
        }

        return super.method_25404(key, scanCode, modifiers);
    }

    // ── Char input ────────────────────────────────────────────────────────────

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (isRenaming) {
            // While renaming, control characters and the same reserved characters stripped from
            // pastes are dropped.
            if (Character.isISOControl(codePoint)) return true;
            if ("\\/:*?\"<>|".indexOf(codePoint) >= 0) return true;
            if (renameAllSelected) { renameBuffer.setLength(0); renameCursor = 0; renameAllSelected = false; }
            renameBuffer.insert(renameCursor, codePoint);
            renameCursor++;
            return true;
        }
        if (searchFocused) {
            // Search accepts any non-control character and schedules a debounced filter.
            if (!Character.isISOControl(codePoint)) {
                searchBuffer.append(codePoint); searchQuery = searchBuffer.toString();
                searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
            }
            return true;
        }
        return super.method_25400(codePoint, modifiers);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Actions
    // ══════════════════════════════════════════════════════════════════════════

    private void openFullscreen(File file) {
        selectedImage   = file;
        // May be null; the render entry point picks the texture up once loading completes.
        selectedImageId = textureCache.get(file);
        // The index is looked up in the filtered list, which is the list navigateImage steps
        // through.
        for (int i = 0; i < filteredScreenshots.length; i++) {
            if (filteredScreenshots[i].equals(file)) { selectedImageIndex = i; break; }
        }
        // Re-initialises the screen; because selectedImage is now set, no reload happens.
        this.method_25426();
    }

    private void closeFullscreen() {
        selectedImage    = null;
        selectedImageId  = null;
        viewerCtxOpen    = false;
        // With selectedImage cleared, re-initialising reloads the folder, so changes made in the
        // viewer appear in the grid.
        this.method_25426();
    }

    private void navigateImage(int dir) {
        if (filteredScreenshots.length == 0) return;
        // Adding the length before the modulo keeps the index non-negative: from 0 with dir -1 and
        // 5 images, (0 - 1 + 5) % 5 = 4.
        selectedImageIndex = (selectedImageIndex + dir + filteredScreenshots.length) % filteredScreenshots.length;
        selectedImage      = filteredScreenshots[selectedImageIndex];
        selectedImageId    = textureCache.get(selectedImage);
        // Starts a load for an uncached image; the viewer shows "Loading..." until it arrives.
        if (selectedImageId == null) getOrLoadTexture(selectedImage);
        viewerCtxOpen      = false;
        this.method_25426();
    }

    private void scrollToFocused() {
        if (focusedGridIndex < 0 || filteredScreenshots.length == 0) return;
        int rowH = getThumbH() + getGap();
        int row  = focusedGridIndex / getColumns();
        int itemT = GRID_TOP + row * rowH;
        int itemB = itemT + getThumbH();
        int viewB = field_22790 - GRID_BOTTOM_MARGIN;
        // The target changes only when the row lies outside the band, and then by a 4 px margin; a
        // row that is already visible leaves scrolling alone.
        if (itemT - currentScrollOffset < GRID_TOP) {
            targetScrollOffset = Math.max(0, itemT - GRID_TOP - 4);
        } else if (itemB - currentScrollOffset > viewB) {
            targetScrollOffset = Math.min(maxScrollOffset, itemB - viewB + 4);
        }
    }

    private void executeGalleryCtxItem(File file, int idx) {
        var cfg = ScreenshotGalleryConfig.getInstance();
        switch (idx) {
            // Opens the folder that contains the file.
            case 0 -> openFileInDesktop(file.getParentFile());
            case 1 -> { field_22787.field_1774.method_1455(file.getAbsolutePath()); showNotification("§f✔ Path copied"); }
            case 2 -> {
                var m = metadataCache.get(file);
                if (m != null) {
                    // Uses the same Locale.ROOT formatting as the info bar, so the command always
                    // has dots as decimal separators; nothing is copied without metadata.
                    String cmd = String.format(Locale.ROOT, "/tp @s %.2f %.2f %.2f %.1f %.1f", m.x, m.y, m.z, m.yaw, m.pitch);
                    field_22787.field_1774.method_1455(cmd); showNotification("§f✔ Copied: " + cmd);
                }
            }
            case 3 -> {
                // remove returns true when the name was a favourite; otherwise the name is added.
                // Saving persists the change, and the reload re-sorts so favourites move to the
                // front.
                boolean wasFav = cfg.favorites.remove(file.getName());
                if (!wasFav) cfg.favorites.add(file.getName());
                cfg.save();
                showNotification(wasFav ? "§7★ Removed from Favourites" : "§e★ Added to Favourites");
                loadScreenshots();
            }
            // Clears the bulk flag so the modal shows the single-file wording.
            case 4 -> { pendingDeleteFile = file; deleteConfirmOpen = true; bulkDeleteConfirmOpen = false; }
        }
    }

    private void executeViewerCtxItem(int idx) {
        if (selectedImage == null) return;
        var cfg = ScreenshotGalleryConfig.getInstance();
        switch (idx) {
            // Copies the image itself through ImageUtils.
            case 0 -> { ImageUtils.copyImageToClipboard(selectedImage); showNotification("§f✔ Copied to clipboard!"); }
            case 1 -> {
                var m = metadataCache.get(selectedImage);
                if (m != null) {
                    String cmd = String.format(Locale.ROOT, "/tp @s %.2f %.2f %.2f %.1f %.1f", m.x, m.y, m.z, m.yaw, m.pitch);
                    field_22787.field_1774.method_1455(cmd); showNotification("§f✔ Copied: " + cmd);
                }
            }
            case 2 -> startRenaming();
            case 3 -> {
                boolean wasFav = cfg.favorites.remove(selectedImage.getName());
                if (!wasFav) cfg.favorites.add(selectedImage.getName());
                cfg.save();
                showNotification(wasFav ? "§7★ Removed from Favourites" : "§e★ Added to Favourites");
                loadScreenshots();
            }
            // Opens the single-file confirmation for the image being viewed.
            case 4 -> { pendingDeleteFile = selectedImage; deleteConfirmOpen = true; }
        }
    }

    private void executeDelete() {
        if (bulkDeleteConfirmOpen) {
            int count = selectedImages.size();
            // Each file's pending texture load is cancelled before the file and its metadata are
            // removed from disk.
            for (File f : selectedImages) {
                cancelLoadingFuture(f);
                ScreenshotMetadata.deleteMetadata(field_22787.field_1697, f.getName());
                ImageUtils.deleteImage(f);
                metadataCache.remove(f);
            }
            selectedImages.clear();
            // The count was taken before the set is cleared below.
            showNotification("§c✖ Deleted " + count + " screenshot" + (count == 1 ? "" : "s"));
            bulkDeleteConfirmOpen = false;
            loadScreenshots();
        } else if (pendingDeleteFile != null) {
            cancelLoadingFuture(pendingDeleteFile);
            ScreenshotMetadata.deleteMetadata(field_22787.field_1697, pendingDeleteFile.getName());
            ImageUtils.deleteImage(pendingDeleteFile);
            metadataCache.remove(pendingDeleteFile);
            showNotification("§c✖ Deleted " + pendingDeleteFile.getName());
            // Checked before pendingDeleteFile is cleared, to decide whether the viewer must
            // close.
            boolean wasFullscreen = selectedImage != null && selectedImage.equals(pendingDeleteFile);
            pendingDeleteFile = null;
            deleteConfirmOpen = false;
            if (wasFullscreen) closeFullscreen();  // re-init gallery state before loading
            loadScreenshots();
        }
    }

    private void cancelDelete() {
        // Clears both dialog flags and the pending file, whichever dialog was open.
        deleteConfirmOpen = false; bulkDeleteConfirmOpen = false; pendingDeleteFile = null;
    }

    private void bulkToggleFavourite() {
        var  cfg      = ScreenshotGalleryConfig.getInstance();
        boolean anyAdded = false;
        // Each selected file flips individually, so a mixed selection ends up inverted rather than
        // all favourite. The toast says "Added" when at least one file was added.
        for (File f : selectedImages) {
            if (cfg.favorites.remove(f.getName())) { /* was fav, removed */ }
            else { cfg.favorites.add(f.getName()); anyAdded = true; }
        }
        cfg.save();
        showNotification(anyAdded ? "§e★ Added to Favourites" : "§7★ Removed from Favourites");
        selectedImages.clear();
        loadScreenshots();
    }

    private void startRenaming() {
        if (selectedImage == null) return;
        isRenaming = true;
        renameBuffer.setLength(0);
        // Populate the field with the current filename (minus .png)
        String name = selectedImage.getName();
        // The field edits the name without its .png extension.
        if (name.toLowerCase().endsWith(".png")) name = name.substring(0, name.length() - 4);
        renameBuffer.append(name);
        renameCursor      = renameBuffer.length();
        renameAllSelected = false;
        renameScrollOff   = 0;
        viewerCtxOpen     = false;
    }

    private void cancelLoadingFuture(File file) {
        // Removing the entry first makes the pending callback find its placeholder gone and
        // discard the image.
        CompletableFuture<Void> future = loadingFutures.remove(file);
        if (future != null) future.cancel(true);
    }

    private void finishRenaming() {
        if (!isRenaming) return;
        String newName = renameBuffer.toString().trim();
        // An empty or all-space name keeps the modal open with an error toast.
        if (newName.isEmpty()) { showNotification("§c✖ Name cannot be empty"); return; }
        try {
            File renamed = ImageUtils.renameImage(selectedImage, newName);
            // A result equal to the current file means the name did not change, so the modal
            // simply closes.
            if (!renamed.equals(selectedImage)) {
                cancelLoadingFuture(selectedImage);
                ScreenshotMetadata.renameMetadata(field_22787.field_1697, selectedImage.getName(), renamed.getName());
                // Carry favourite forward to new name
                var cfg = ScreenshotGalleryConfig.getInstance();
                if (cfg.favorites.remove(selectedImage.getName())) { cfg.favorites.add(renamed.getName()); cfg.save(); }
                // Carry texture, size + metadata caches forward so no GPU re-upload needed
                class_2960 id = textureCache.remove(selectedImage);
                if (id != null) textureCache.put(renamed, id);
                Integer w = imageWidthCache.remove(selectedImage), h = imageHeightCache.remove(selectedImage);
                if (w != null && h != null) { imageWidthCache.put(renamed, w); imageHeightCache.put(renamed, h); }
                ScreenshotMetadata m = metadataCache.remove(selectedImage);
                if (m != null) metadataCache.put(renamed, m);

                selectedImage   = renamed;
                selectedImageId = textureCache.get(renamed);
                isRenaming      = false;
                renameBuffer.setLength(0);
                // The reload re-lists and re-sorts the folder; its callback also finds the renamed
                // file's new index in the filtered list.
                loadScreenshots();
                showNotification("§f✔ Renamed to " + renamed.getName());
            } else {
                isRenaming = false;
                renameBuffer.setLength(0);
            }
        } catch (Exception e) {
            // Any failure is logged, closes the modal and is reported in a toast, leaving the old
            // file selected.
            LOGGER.error("Rename failed", e);
            showNotification("§c✖ Rename failed — check file permissions");
            isRenaming = false;
            renameBuffer.setLength(0);
        }
    }

    private void cancelRenaming() {
        isRenaming = false;
        renameBuffer.setLength(0);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Misc
    // ══════════════════════════════════════════════════════════════════════════

    private File getHoveredFile(double mx, double my) {
        // Pointers outside the grid band hit nothing, even over a partly visible cell.
        if (my < GRID_TOP || my > field_22790 - GRID_BOTTOM_MARGIN) return null;
        if (rowFirstIndex == null || cachedColumns != getColumns()) rebuildSpatialIndex();
        int cellW = getThumbW(), cellH = getThumbH(), cols = getColumns(), gap = getGap(), startX = getSidePad();
        int rowH  = cellH + gap;
        // Converts the pointer to content space. With 56 px cells, a 6 px gap, offset 100 and
        // pointer y 120: relY = 120 - 50 + 100 = 170, giving row 2, whose top sits at 50 + 124 -
        // 100 = 74 on screen. The pointer is 46 px into it, inside the 56 px cell.
        int relY  = (int) my - GRID_TOP + (int) currentScrollOffset;
        int row   = relY / rowH;
        if (row < 0 || row >= rowFirstIndex.length) return null;
        int rowY  = GRID_TOP + row * rowH - (int) currentScrollOffset;
        if (my < rowY || my > rowY + cellH) return null;
        // Gaps between rows and between columns map to no file.
        int col   = ((int) mx - startX) / (cellW + gap);
        if (col < 0 || col >= cols) return null;
        int colX  = startX + col * (cellW + gap);
        if (mx < colX || mx >= colX + cellW) return null;
        int idx   = rowFirstIndex[row] + col;
        // The last row may be partly empty, so the computed index is bounds-checked.
        return idx < filteredScreenshots.length ? filteredScreenshots[idx] : null;
    }

    private void showNotification(String text) {
        // A new toast replaces any current one and restarts its timer.
        notificationText = class_2561.method_43470(text);
        notificationTime = System.currentTimeMillis();
    }

    private void openFileInDesktop(File file) {
        class_156.method_668().method_672(file);
    }

    private class_2960 getOrLoadTexture(File file) {
        // Returns the texture id when cached, and null while a load is in flight or has just been
        // started; callers look in textureCache again on later frames.
        if (textureCache.containsKey(file)) return textureCache.get(file);
        if (loadingFutures.containsKey(file)) return null;
        // The placeholder, not the decode future, is stored. The callback compares identities to
        // tell whether its load is still wanted after a cancel or an eviction.
        CompletableFuture<Void> placeholder = new CompletableFuture<>();
        loadingFutures.put(file, placeholder);
        // The callback runs with field_22787 as its executor, so cache and texture updates happen
        // on the same path as the code that reads them.
        CompletableFuture<Void> future = ImageUtils.loadNativeImageAsync(file).thenAcceptAsync(img -> {
            // Screen was removed, or the load cancelled, during async decode — discard without touching GL
            if (field_22787.field_1755 != this || loadingFutures.get(file) != placeholder) {
                if (img != null) img.close();
                return;
            }
            if (img != null) {
                imageWidthCache.put(file, img.method_4307());
                imageHeightCache.put(file, img.method_4323());
                // Evict the least recently used entry (other than the one shown in the viewer) if at capacity
                if (textureCache.size() >= MAX_TEXTURES) {
                    // Iterates from the least recently used entry and skips the one whose id the
                    // viewer is showing; if that is the only candidate, nothing is evicted.
                    File eldest = null;
                    for (Map.Entry<File, class_2960> entry : textureCache.entrySet()) {
                        if (selectedImageId == null || !entry.getValue().equals(selectedImageId)) {
                            eldest = entry.getKey();
                            break;
                        }
                    }
                    if (eldest != null) {
                        class_2960 evicted = textureCache.remove(eldest);
                        loadingFutures.remove(eldest);
                        if (evicted != null && field_22787.method_1531() != null) {
                            field_22787.method_1531().method_4615(evicted);
                        }
                    }
                }
                class_1043 tex = new class_1043(img);
                // A random eight-character suffix gives each upload a fresh id, so a file reloaded
                // after eviction never reuses an old one.
                class_2960 id  = new class_2960("screenshotgallery", "gallery_" + UUID.randomUUID().toString().substring(0, 8));
                field_22787.method_1531().method_4616(id, tex);
                tex.method_4524();
                textureCache.put(file, id);
            }
            // Always clean up — on null img no texture was uploaded, but the future must complete
            loadingFutures.remove(file);
            placeholder.complete(null);
        }, field_22787);

        // If decoding or the callback throws, the entry is removed so a later frame can retry, and
        // the placeholder completes exceptionally.
        future.exceptionally(ex -> {
            loadingFutures.remove(file);
            placeholder.completeExceptionally(ex);
            return null;
        });
        // Always null: the texture shows up in textureCache on a later frame.
        return null;
    }

    @Override
    public void method_25432() {
        super.method_25432();

        // Cancel all in-flight image loads; callbacks that still run see the
        // screen is gone and discard their payloads without touching GL.
        for (CompletableFuture<Void> f : loadingFutures.values()) {
            f.cancel(true);
        }
        // Clearing the map also makes every callback still pending fail its placeholder check.
        loadingFutures.clear();

        // Free all cached GL textures
        if (field_22787 != null && field_22787.method_1531() != null) {
            // Every cached texture is released, and the caches are emptied afterwards so no entry
            // refers to a released id.
            for (class_2960 id : textureCache.values()) {
                field_22787.method_1531().method_4615(id);
            }
        }
        textureCache.clear();
        imageWidthCache.clear();
        imageHeightCache.clear();
        // Animation state is dropped as well.
        animationManager.clear();
        LOGGER.debug("GalleryScreen removed — released all cached GL textures");
    }
}
