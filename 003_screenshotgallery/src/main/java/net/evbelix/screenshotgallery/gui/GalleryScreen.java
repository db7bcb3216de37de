/*
 * Shows the PNG files of a screenshot directory as a scrollable thumbnail grid, with search, four
 * sort orders, favourites, multi-select, bulk delete and bulk favourite. It also has a
 * single-image viewer with arrow navigation, a metadata bar, rename, copy actions and delete.
 * Listing and sorting run on a background task, and every result is written back through
 * field_22787.execute; isLoadingScreenshots and reloadRequested merge overlapping reload requests
 * into one follow-up load. Thumbnails load lazily for the rows near the viewport into a
 * size-capped, access-ordered texture cache, and loadingFutures tracks each load that has not
 * finished. Render methods store button bounds and hover flags on every frame, and the input
 * handlers read those stored values, so a click is tested against the layout of the previous
 * frame.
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
import net.minecraft.class_10799;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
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
 * A non-null selectedImage switches every render and input path from grid mode to viewer mode; the
 * modals and context menus sit on top of either mode and take input first.
 */
public class GalleryScreen extends class_437 {

    private static final Logger LOGGER = LoggerFactory.getLogger(GalleryScreen.class);

    /**
     * Screen passed to field_22787.method_1507 when Escape is pressed with nothing else open or
     * focused.
     */
    private final class_437 parent;

    /**
     * Non-null means the viewer is showing this file; null means the grid is showing.
     */
    private File selectedImage           = null;
    /**
     * Texture id of the viewed image. It is null until its load finishes, and render fills it in
     * from textureCache once the load is done.
     */
    private class_2960 selectedImageId   = null;
    /**
     * Index into filteredScreenshots, not allScreenshots, so arrow navigation follows the current
     * search results.
     */
    private int selectedImageIndex       = -1;

    /**
     * The full sorted listing: favourites first, then sortMode. It is replaced as a whole on each
     * finished load.
     */
    private File[] allScreenshots                          = new File[0];
    /**
     * Search subset of allScreenshots. When the query is blank this is the same array object, not
     * a copy.
     */
    private File[] filteredScreenshots                     = new File[0];
    /**
     * Rebuilt on each load; only files whose metadata lookup returned non-null get an entry, and
     * the /tp actions depend on that.
     */
    private final Map<File, ScreenshotMetadata> metadataCache = new HashMap<>();
    /**
     * Files picked for bulk actions. Membership uses File equality, so a file renamed on disk is a
     * different entry.
     */
    private final Set<File> selectedImages                 = new HashSet<>();
    private boolean selectMode                             = false;
    /**
     * Keyboard-focused grid cell, or -1 for none; applyFilter pulls it back inside the list when
     * the list shrinks.
     */
    private int focusedGridIndex                           = -1;

    private class_2561 notificationText = null;
    /**
     * Millisecond timestamp from showNotification that drives the fade timing in
     * renderNotification.
     */
    private long notificationTime      = 0;
    private static final long NOTIFICATION_VISIBLE_MS = 3000;

    /**
     * Editable text of the search field; searchQuery holds the same string and is what applyFilter
     * actually reads.
     */
    private final StringBuilder searchBuffer = new StringBuilder();
    private boolean  searchFocused           = false;
    private String   searchQuery             = "";
    /**
     * Counts render calls left before the pending query is applied, so a burst of keystrokes
     * filters once.
     */
    private int      searchDebounceFrames    = 0;

    /**
     * Each edit sets the counter to 2. The next render lowers it to 1, and the one after lowers it
     * to 0 and runs applyFilter.
     */
    private static final int SEARCH_DEBOUNCE_FRAMES = 2;

    /**
     * Declaration order is the cycle order of the sort button, which advances by ordinal and
     * wraps.
     */
    private enum SortMode {
        DATE_DESC("Newest First"), DATE_ASC("Oldest First"),
        NAME_ASC("A–Z"), NAME_DESC("Z–A");
        final String label;
        SortMode(String l) { label = l; }
    }
    private SortMode sortMode = SortMode.DATE_DESC;

    /**
     * Header control bounds written by renderHeaderBar and read by the click handler; all are 20
     * px tall.
     */
    private int folderBtnX, folderBtnY, folderBtnW;
    private int selectBtnX, selectBtnY, selectBtnW;
    private int sortBtnX,   sortBtnY,   sortBtnW;
    private int searchFldX, searchFldY, searchFldW;

    /**
     * Bulk-action footer buttons. They are only laid out while selectedImages is non-empty, and
     * clicks are only tested then.
     */
    private int delFooterX, delFooterY, delFooterW;
    private int favFooterX, favFooterY, favFooterW;

    /**
     * Viewer "Back to Gallery" button, laid out by renderViewerFooterBar.
     */
    private int backFooterX, backFooterY, backFooterW, backFooterH;

    /**
     * Metadata toggle in the viewer top bar; its width follows the current label.
     */
    private int viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH;

    /**
     * Top-left corners of the 36x36 viewer arrows, recomputed each frame from the image area's
     * vertical centre.
     */
    private int leftArrowX,  leftArrowY;
    private int rightArrowX, rightArrowY;

    /**
     * Delete-dialog button positions, set by renderDeleteModal; the same fields serve single and
     * bulk delete.
     */
    private int delConfBtnX, delConfBtnY, delConfBtnW;
    private int delCancBtnX, delCancBtnY, delCancBtnW;
    /**
     * Rename-dialog buttons, stored at the end of renderRenameModal for the click handler.
     */
    private int renameConfBtnX, renameConfBtnY, renameConfBtnW;
    private int renameCancBtnX, renameCancBtnY, renameCancBtnW;
    /**
     * Shared height of the dialog buttons; it is also the height used for their hit tests.
     */
    private static final int MODAL_BTN_H = 20;

    /**
     * Hover flags recomputed on every render from the mouse position; they only affect drawing.
     */
    private boolean hoverFolder, hoverSelect, hoverSort;
    private boolean hoverDelFooter, hoverFavFooter;
    private boolean hoverBackFooter;
    private boolean hoverViewerMetaToggle;
    private boolean hoverLeftArrow, hoverRightArrow;
    private boolean hoverDelConf, hoverDelCanc;

    /**
     * Non-null means the grid context menu is open for this file; contextMenuX/Y hold the raw
     * right-click point.
     */
    private File contextMenuFile   = null;
    private int contextMenuX       = -1;
    private int contextMenuY       = -1;
    /**
     * Menu panel position and width after clamping into the screen. renderGalleryCtxMenu sets
     * them, and the click hit test uses them.
     */
    private int ctxX, ctxY, ctxW;
    /**
     * Item under the cursor, or -1; it controls the hover highlight.
     */
    private int contextMenuHoverIdx = -1;

    /**
     * Viewer context menu, with the same raw-point and clamped-panel split as the grid menu; it
     * acts on selectedImage.
     */
    private boolean viewerCtxOpen   = false;
    private int viewerCtxX          = -1;
    private int viewerCtxY          = -1;
    private int viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW;
    private int viewerCtxHoverIdx   = -1;

    /**
     * While true, the rename dialog captures all keys, characters and clicks.
     */
    private boolean isRenaming        = false;
    private StringBuilder renameBuffer = new StringBuilder();
    /**
     * Caret position as a character index into renameBuffer, kept between 0 and its length.
     */
    private int renameCursor          = 0;
    /**
     * Set by Ctrl+A. The next typed character, paste, Backspace or Delete replaces the whole
     * buffer.
     */
    private boolean renameAllSelected = false;

    /**
     * Horizontal pixel scroll of the rename field, kept so the caret stays visible.
     */
    private int renameScrollOff = 0;

    private static final int RENAME_MODAL_W = 300;
    private static final int RENAME_MODAL_H = 118;
    /**
     * Leaves 15 px on each side of the field inside the 300 px dialog.
     */
    private static final int RENAME_FIELD_W = RENAME_MODAL_W - 30;

    /**
     * deleteConfirmOpen confirms pendingDeleteFile alone; bulkDeleteConfirmOpen confirms
     * everything in selectedImages.
     */
    private boolean deleteConfirmOpen      = false;
    private boolean bulkDeleteConfirmOpen  = false;
    private File pendingDeleteFile         = null;

    /**
     * Click box of the seed label in the viewer info bar, or -1 when no seed is drawn; it is
     * cleared and redrawn on every frame.
     */
    private int seedLabelX1 = -1, seedLabelY1 = -1, seedLabelX2 = -1, seedLabelY2 = -1;
    /**
     * Seed copied on click; 0 means nothing is copyable.
     */
    private long seedValue  = 0;

    private int lastMouseX = 0, lastMouseY = 0;

    /**
     * Grid layout: with a 40 px header and 36 px footer, the grid band starts at 46 and ends 42 px
     * above the bottom.
     */
    private static final int HEADER_H         = 40;
    private static final int FOOTER_H         = 36;
    private static final int LIST_TOP         = HEADER_H;
    private static final int BOTTOM_BAR_HEIGHT = FOOTER_H;
    private static final int GRID_TOP         = HEADER_H + 6;
    private static final int GRID_BOTTOM_MARGIN = FOOTER_H + 6;

    /**
     * Viewer strips: the image area is whatever lies between the top bar and the info bar plus
     * footer; the info bar only counts when metadata is shown.
     */
    private static final int VIEWER_TOP_H    = 26;
    private static final int VIEWER_INFO_H   = 40;
    private static final int VIEWER_FOOTER_H = FOOTER_H;

    /**
     * Colours carry alpha in the top byte, and the 0xFF prefix makes them opaque; translucent ones
     * are built elsewhere by shifting an alpha into bits 24 to 31.
     */
    private static final int BG_SCREEN      = 0xFF0D0D0D;
    private static final int BG_BAR         = 0xFF111111;
    private static final int BG_CARD        = 0xFF1A1A1A;
    private static final int BG_BTN         = 0xFF1E1E1E;
    private static final int BG_BTN_HOVER   = 0xFF2A2A2A;
    private static final int BG_SEARCH      = 0xFF0A0A0A;
    private static final int BORDER_IDLE    = 0xFF2A2A2A;
    private static final int BORDER_HOVER   = 0xFF555555;
    private static final int BORDER_ACTIVE  = 0xFFFFFFFF;
    private static final int BORDER_VIEWER  = 0xFF1E1E1E;
    private static final int ACCENT_GREEN   = 0xFF4ECF8A;
    private static final int ACCENT_RED     = 0xFFE07070;
    private static final int TEXT_PRIMARY   = 0xFFCCCCCC;
    private static final int TEXT_MUTED     = 0xFF555555;
    private static final int CTX_BG         = 0xFF1A1A1A;
    private static final int CTX_BORDER     = 0xFF3A3A3A;
    private static final int ACCENT_GOLD    = 0xFFFFCC00;

    private static final int BTN_FOLDER_W = 68;
    private static final int BTN_SELECT_W = 90;
    private static final int BTN_SORT_W   = 112;

    /**
     * Item height, padding and divider height are shared by hitCtx and renderCtxPanel; the two
     * walk the same layout and must stay in step.
     */
    private static final int CTX_ITEM_H  = 20;
    private static final int CTX_ITEM_PH = 10;
    private static final int CTX_DIV_H   = 9;
    // five items, one divider and 2px padding top and bottom
    private static final int CTX_H       = CTX_ITEM_H * 5 + CTX_DIV_H + 4;

    /**
     * Upper bound on textureCache entries before a load evicts the least recently used one.
     */
    private static final int MAX_TEXTURES = 40;

    /**
     * Maps a file to a placeholder future while its texture load is pending; the completion
     * handler compares identity with this entry to know whether it is still wanted.
     */
    private final Map<File, CompletableFuture<Void>> loadingFutures = new HashMap<>();

    // access-ordered so iteration starts at the least recently used texture
    private final Map<File, class_2960> textureCache =
            new LinkedHashMap<>(MAX_TEXTURES, 0.75f, true);

    /**
     * Pixel size of each decoded image, recorded on load and used for the viewer's aspect ratio.
     */
    private final Map<File, Integer> imageWidthCache  = new HashMap<>();
    private final Map<File, Integer> imageHeightCache = new HashMap<>();

    /**
     * Per-file animation state the grid updates each frame and reads back for the hover fade,
     * selection tick and shake offset.
     */
    private final AnimationManager animationManager = new AnimationManager();

    /**
     * currentScrollOffset is what is drawn; it moves by the decaying scrollVelocity and eases
     * toward targetScrollOffset on each frame.
     */
    private float currentScrollOffset = 0;
    private float targetScrollOffset  = 0;
    private float scrollVelocity      = 0;
    /**
     * Velocity keeps 85% of itself per frame, so an impulse fades over a few dozen frames.
     */
    private static final float SCROLL_FRICTION = 0.85f;
    private static final float SCROLL_IMPULSE  = 45f;
    /**
     * Largest useful scroll offset, recomputed by applyFilter from the row count and the grid band
     * height.
     */
    private int maxScrollOffset       = 0;

    /**
     * Scrollbar opacity eases toward 1 for 1.5 s after the last scroll or track click, then toward
     * 0.
     */
    private float scrollbarAlpha      = 0f;
    private long  lastScrollTime      = 0;
    private static final long SCROLLBAR_FADE_MS = 1500;
    private static final int  SCROLLBAR_WIDTH   = 3;

    /**
     * rowFirstIndex[r] is the list index of the first cell in row r; cachedColumns records the
     * column count it was built for.
     */
    private int[] rowFirstIndex = null;
    private int   cachedColumns = -1;

    /**
     * True while a listing task is in flight.
     */
    private boolean isLoadingScreenshots = false;
    private boolean reloadRequested = false; // asked for while a load ran: runs once that load is done

    /**
     * The title string goes through class_2561.method_43470; parent is kept for Escape.
     */
    public GalleryScreen(class_437 parent) {
        super(class_2561.method_43470("Screenshot Gallery"));
        this.parent = parent;
    }

    /**
     * Floors the configured column count at 1, so the thumbnail math and row counts never divide
     * by zero.
     */
    private int getColumns() {
        return Math.max(1, ScreenshotGalleryConfig.getInstance().getColumns());
    }
    private int getGap()     { return 6; }
    private int getSidePad() { return 10; }
    /**
     * Splits the width left after two side pads and the gaps between columns; for a field_22789 of
     * 400 and 4 columns, (400 - 20 - 18) / 4 = 90.
     */
    private int getThumbW()  {
        return (this.field_22789 - getSidePad() * 2 - getGap() * (getColumns() - 1)) / getColumns();
    }
    /**
     * Thumbnails are 16:10; a width of 90 gives a height of 56.
     */
    private int getThumbH() { return getThumbW() * 10 / 16; }

    @Override
    protected void method_25426() {
        this.method_37067();

        // Rebuilds the edit buffer from searchQuery, so the field shows the active query after the
        // screen re-runs this method.
        searchBuffer.setLength(0);
        searchBuffer.append(searchQuery);

        // Entering or stepping through the viewer skips the reload; closing the viewer passes here
        // with selectedImage null and reloads.
        if (selectedImage == null) {
            loadScreenshots();
        }
    }

    /**
     * A call made while a load runs only sets reloadRequested and returns. That load's completion
     * then starts exactly one more load, however many calls came in, and the new load reads the
     * current sort order and favourites.
     */
    private void loadScreenshots() {
        if (isLoadingScreenshots) { reloadRequested = true; return; }
        isLoadingScreenshots = true;
        // favourites and sort order as they are now: the sort below runs on another thread
        final Set<String> favs = new HashSet<>(ScreenshotGalleryConfig.getInstance().favorites);
        final SortMode mode = sortMode;

        // Directory listing and sorting run off the caller's thread, and every field write is
        // posted back through field_22787.execute.
        CompletableFuture.runAsync(() -> {
            File dir = ScreenshotGalleryConfig.getInstance()
                    .getScreenshotDirectory(this.field_22787.field_1697);

            // A missing directory, or a path that is a file, yields an empty gallery; the loading
            // flag is still cleared and a queued reload still runs.
            if (!dir.exists() || !dir.isDirectory()) {
                this.field_22787.execute(() -> {
                    isLoadingScreenshots = false;
                    allScreenshots = new File[0];
                    metadataCache.clear();
                    applyFilter();
                    if (reloadRequested) { reloadRequested = false; loadScreenshots(); }
                });
                return;
            }

            // The extension test is case-insensitive, so both ".PNG" and ".png" are listed; a null
            // from listFiles (an I/O failure) becomes an empty array.
            File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".png"));
            if (files == null) files = new File[0];

            // favourites first, then the selected sort order
            Arrays.sort(files, (a, b) -> {
                boolean fa = favs.contains(a.getName());
                boolean fb = favs.contains(b.getName());
                // A favourite always sorts before a non-favourite, and ties fall through to the
                // mode: with DATE_DESC, a favourite old.png comes before a newer non-favourite
                // new.png.
                if (fa != fb) return fa ? -1 : 1;

                int compare;
                switch (mode) {
                    // Date modes compare File.lastModified, and name modes compare
                    // case-insensitively; each DESC case swaps the operands of its ASC case.
                    case DATE_DESC -> compare = Long.compare(b.lastModified(), a.lastModified());
                    case DATE_ASC  -> compare = Long.compare(a.lastModified(), b.lastModified());
                    case NAME_ASC  -> compare = a.getName().compareToIgnoreCase(b.getName());
                    case NAME_DESC -> compare = b.getName().compareToIgnoreCase(a.getName());
                    default        -> { compare = 0; }
                }
                return compare;
            });

            final File[] sorted = files;
            // From here on the work runs through field_22787.execute, where the screen's fields
            // are read and written.
            this.field_22787.execute(() -> {
                isLoadingScreenshots = false;
                allScreenshots = sorted;

                // Metadata is looked up again for every listed file on each load; files without
                // metadata stay out of the map.
                metadataCache.clear();
                for (File f : allScreenshots) {
                    ScreenshotMetadata m =
                            ScreenshotMetadata.getMetadata(this.field_22787.field_1697, f.getName());
                    if (m != null) metadataCache.put(f, m);
                }

                // Drops animation state for files that are no longer listed, such as deleted or
                // renamed ones.
                animationManager.retainOnly(new java.util.HashSet<>(java.util.Arrays.asList(allScreenshots)));

                // Must run before the index search below, which reads filteredScreenshots.
                applyFilter();

                // the viewer walks the filtered list, so its index points there
                if (selectedImage != null) {
                    // The viewed file is found by File equality, which compares paths; after a
                    // rename, selectedImage already holds the new path.
                    for (int i = 0; i < filteredScreenshots.length; i++) {
                        if (filteredScreenshots[i].equals(selectedImage)) { selectedImageIndex = i; break; }
                    }
                }
                // Starts the merged follow-up load only after this load's results are in place.
                if (reloadRequested) { reloadRequested = false; loadScreenshots(); }
            });
        });
    }

    /**
     * Keeps files whose lower-cased name contains the trimmed, lower-cased query, then redoes the
     * scroll limits, row index, focus and texture loads for the new list.
     */
    private void applyFilter() {
        String q = searchQuery.trim().toLowerCase();
        filteredScreenshots = q.isEmpty()
                ? allScreenshots
                : Arrays.stream(allScreenshots)
                        .filter(f -> f.getName().toLowerCase().contains(q))
                        .toArray(File[]::new);

        int cols = getColumns();
        // Ceiling division: 10 files in 4 columns gives 3 rows.
        int rowCount = (filteredScreenshots.length + cols - 1) / cols;
        int contentH = rowCount * (getThumbH() + getGap());
        int viewH = this.field_22790 - GRID_TOP - GRID_BOTTOM_MARGIN;
        // Example: 3 rows of 56 + 6 = 186 px against a band of 200 - 46 - 42 = 112 px gives
        // maxScrollOffset 74; content that fits gives 0.
        maxScrollOffset = Math.max(0, contentH - viewH);
        // Only lowers the target. currentScrollOffset is clamped separately on the next grid
        // render.
        targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);

        rebuildSpatialIndex();

        // An empty list sets the focus to -1.
        if (focusedGridIndex >= filteredScreenshots.length)
            focusedGridIndex = filteredScreenshots.length - 1;

        scheduleViewportPriorityLoads();
    }

    /**
     * Each row starts at row * columns. The recorded column count lets getHoveredFile rebuild the
     * index when the config changes.
     */
    private void rebuildSpatialIndex() {
        int cols = getColumns();
        int rows = (filteredScreenshots.length + cols - 1) / cols;
        rowFirstIndex = new int[rows];
        for (int r = 0; r < rows; r++) rowFirstIndex[r] = r * cols;
        cachedColumns = cols;
    }

    // starts texture loads for the visible rows plus a 100px margin above and below
    private void scheduleViewportPriorityLoads() {
        if (filteredScreenshots == null || filteredScreenshots.length == 0
                || rowFirstIndex == null || rowFirstIndex.length == 0) return;

        int rowH = getThumbH() + getGap();
        int cols = getColumns();

        // With offset 300 and row height 62, the first row is (300 - 100) / 62 = 3. Near the top
        // the negative numerator truncates toward zero and is floored at row 0.
        int first = Math.max(0, (((int) currentScrollOffset) - 100) / rowH);
        // The last row covers the offset, the band below GRID_TOP and a further 100 px, capped at
        // the final row.
        int last  = Math.min(rowFirstIndex.length - 1,
                (((int) currentScrollOffset) + (this.field_22790 - GRID_TOP) + 100) / rowH);

        // Walks every cell of those rows, stopping at the list end, and starts loads only for
        // files neither cached nor pending.
        for (int i = first * cols; i < Math.min(filteredScreenshots.length, (last + 1) * cols); i++) {
            File f = filteredScreenshots[i];
            if (!textureCache.containsKey(f) && !loadingFutures.containsKey(f))
                getOrLoadTexture(f);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Lowers the debounce counter once per render and applies the filter on the call where it
        // reaches zero.
        if (searchDebounceFrames > 0 && --searchDebounceFrames == 0) applyFilter();
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        graphics.method_25294(0, 0, this.field_22789, this.field_22790, BG_SCREEN);

        if (selectedImage != null) {
            // Picks up the viewer's texture once its load has landed in textureCache; until then
            // the viewer draws "Loading...".
            if (selectedImageId == null) selectedImageId = textureCache.get(selectedImage);
            renderFullscreenMode(graphics, mouseX, mouseY, delta);
        } else {
            renderGalleryMode(graphics, mouseX, mouseY, delta);
        }

        // The notification is drawn after either mode so it stays on top; super.method_25394 runs
        // last.
        renderNotification(graphics, delta);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * Draw order sets the layering: the grid first, then the bars over its edges, then the
     * scrollbar, menu and dialogs on top.
     */
    private void renderGalleryMode(class_332 g, int mx, int my, float delta) {
        renderGalleryGrid(g, mx, my, delta);
        renderHeaderBar(g, mx, my);
        renderFooterBar(g, mx, my);
        renderScrollbar(g);
        if (contextMenuFile != null) renderGalleryCtxMenu(g, mx, my);
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) renderDeleteModal(g, mx, my);
        if (isRenaming) renderRenameModal(g, mx, my);

    }

    /**
     * Lays out left to right. For a width of 400: Folder at x 14, Select at 14 + 68 + 6 = 88,
     * search at 88 + 90 + 10 = 188, Sort at 400 - 14 - 112 = 274, which leaves a 274 - 10 - 188 =
     * 76 px search field.
     */
    private void renderHeaderBar(class_332 g, int mx, int my) {
        int barH = HEADER_H;
        g.method_25294(0, 0, this.field_22789, barH, BG_BAR);
        g.method_25294(0, barH - 1, this.field_22789, barH, BORDER_IDLE);

        int btnH = 20;
        // Centres the 20 px buttons in the 40 px bar, at y = 10.
        int btnY = (barH - btnH) / 2;

        folderBtnW = BTN_FOLDER_W;
        folderBtnX = 14;
        folderBtnY = btnY;
        hoverFolder = isInBounds(mx, my, folderBtnX, folderBtnY, folderBtnW, btnH);
        drawBtn(g, folderBtnX, folderBtnY, folderBtnW, btnH,
                "Folder", hoverFolder, hoverFolder ? BORDER_HOVER : BORDER_IDLE);

        String selLabel = selectMode ? "Select: ON" : "Select";
        selectBtnW = BTN_SELECT_W;
        selectBtnX = folderBtnX + folderBtnW + 6;
        selectBtnY = btnY;
        hoverSelect = isInBounds(mx, my, selectBtnX, selectBtnY, selectBtnW, btnH);
        // Select mode wins over hover and keeps the green border while active.
        int selBorder = selectMode
                ? ACCENT_GREEN
                : (hoverSelect ? BORDER_HOVER : BORDER_IDLE);
        drawBtn(g, selectBtnX, selectBtnY, selectBtnW, btnH,
                selLabel, hoverSelect, selBorder);

        String sortLabel = "↕ " + sortMode.label;
        sortBtnW = BTN_SORT_W;
        sortBtnX = this.field_22789 - 14 - sortBtnW;
        sortBtnY = btnY;
        hoverSort = isInBounds(mx, my, sortBtnX, sortBtnY, sortBtnW, btnH);
        drawBtn(g, sortBtnX, sortBtnY, sortBtnW, btnH,
                sortLabel, hoverSort, hoverSort ? BORDER_HOVER : BORDER_IDLE);

        searchFldX = selectBtnX + selectBtnW + 10;
        searchFldW = sortBtnX - 10 - searchFldX;
        searchFldY = btnY;
        // Below 31 px the search field is not drawn, although its bounds are still stored for
        // clicks.
        if (searchFldW > 30) {
            renderSearchField(g, searchFldX, searchFldY, searchFldW, btnH, mx, my);
        }
    }

    /**
     * An empty unfocused field shows the placeholder. Otherwise clipL keeps the end of the text,
     * so the newest characters stay visible while typing.
     */
    private void renderSearchField(class_332 g, int x, int y, int w, int h, int mx, int my) {
        boolean hov = isInBounds(mx, my, x, y, w, h);
        int border = searchFocused ? BORDER_ACTIVE : (hov ? BORDER_HOVER : BORDER_IDLE);
        g.method_25294(x, y, x + w, y + h, BG_SEARCH);
        drawBorder(g, x, y, w, h, border);

        int tx = x + 6;
        int ty = y + (h - 8) / 2;
        int maxW = w - 14;
        String text = searchBuffer.toString();
        if (text.isEmpty() && !searchFocused) {
            drawText(g, clipR("Search screenshots...", maxW), tx, ty, TEXT_MUTED);
        } else {
            String clipped = clipL(text, maxW);
            drawText(g, clipped, tx, ty, TEXT_PRIMARY);
            // The caret blinks in 500 ms halves from the wall clock, shown during the even halves.
            if (searchFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
                int cx2 = tx + field_22793.method_1727(clipped);
                // The caret is hidden when it would land within 4 px of the field's right edge.
                if (cx2 < x + w - 4) g.method_25294(cx2, ty - 1, cx2 + 1, ty + 9, TEXT_PRIMARY);
            }
        }
    }

    private void renderFooterBar(class_332 g, int mx, int my) {
        int fy = this.field_22790 - FOOTER_H;
        g.method_25294(0, fy, this.field_22789, this.field_22790, BG_BAR);
        g.method_25294(0, fy, this.field_22789, fy + 1, BORDER_IDLE);

        int cx = this.field_22789 / 2;
        // With a selection, the footer becomes a centred Delete and Favourite pair. Without one,
        // it shows the count of the filtered list, not of all files.
        if (!selectedImages.isEmpty()) {
            String dLabel = "Delete (" + selectedImages.size() + ")";
            String fLabel = "★ Favourite";
            int dw = field_22793.method_1727(dLabel) + 20, fw = field_22793.method_1727(fLabel) + 20;
            int totalW = dw + 12 + fw;

            // Centres the pair, whose total width is both buttons plus a 12 px gap, on the middle
            // of the screen.
            delFooterX = cx - totalW / 2;
            delFooterY = fy + 8;
            delFooterW = dw;
            favFooterX = delFooterX + dw + 12;
            favFooterY = delFooterY;
            favFooterW = fw;

            hoverDelFooter = isInBounds(mx, my, delFooterX, delFooterY, dw, 20);
            hoverFavFooter = isInBounds(mx, my, favFooterX, favFooterY, fw, 20);
            g.method_25294(delFooterX, delFooterY, delFooterX + dw, delFooterY + 20,
                    hoverDelFooter ? BG_BTN_HOVER : BG_BTN);
            drawBorder(g, delFooterX, delFooterY, dw, 20,
                    hoverDelFooter ? ACCENT_RED : BORDER_IDLE);
            drawText(g, dLabel, delFooterX + (dw - field_22793.method_1727(dLabel)) / 2,
                    delFooterY + 6, ACCENT_RED);
            drawBtn(g, favFooterX, favFooterY, fw, 20,
                    fLabel, hoverFavFooter, hoverFavFooter ? BORDER_HOVER : BORDER_IDLE);

        } else {
            // Singular only for exactly one result; zero reads "0 screenshots".
            String count = filteredScreenshots.length + " screenshot"
                    + (filteredScreenshots.length == 1 ? "" : "s");
            drawText(g, count, cx - field_22793.method_1727(count) / 2, fy + 14, TEXT_MUTED);
        }
    }

    private void renderGalleryGrid(class_332 g, int mx, int my, float delta) {
        // Friction first, then the velocity is added, then a pull toward the target, and finally a
        // clamp into [0, maxScrollOffset].
        scrollVelocity    *= SCROLL_FRICTION;
        currentScrollOffset += scrollVelocity;
        // The pull covers 18% of the remaining gap, scaled by delta * 60 and capped at three times
        // that, so at most 54% of the gap closes in one render.
        currentScrollOffset += (targetScrollOffset - currentScrollOffset) * (0.18f * Math.min(delta * 60f, 3f));
        currentScrollOffset = Math.max(0f, Math.min((float) maxScrollOffset, currentScrollOffset));

        // Runs on every frame so loads follow the scroll position as it moves.
        scheduleViewportPriorityLoads();

        if (filteredScreenshots == null || filteredScreenshots.length == 0) {
            renderEmptyState(g);
            return;
        }

        int cellW = getThumbW(), cellH = getThumbH();
        int gap = getGap();
        int startX = getSidePad();
        int rowH = cellH + gap;
        int cols = getColumns();
        // Hover highlighting is switched off while the grid context menu or the bulk delete dialog
        // is open.
        boolean menuOpen = contextMenuFile != null || bulkDeleteConfirmOpen;

        Set<String> favs = ScreenshotGalleryConfig.getInstance().favorites;

        g.method_44379(0, LIST_TOP, this.field_22789, this.field_22790 - FOOTER_H);

        // Loops over the whole filtered list but skips cells wholly above GRID_TOP or starting
        // below the band, so only visible cards are drawn.
        for (int i = 0; i < filteredScreenshots.length; i++) {
            File file = filteredScreenshots[i];
            int row = i / cols, col = i % cols;
            int imgX = startX + col * (cellW + gap);
            int imgY = GRID_TOP + row * rowH - (int) currentScrollOffset;

            if (imgY + cellH < GRID_TOP || imgY > this.field_22790 - GRID_BOTTOM_MARGIN) continue;

            // Hover needs the cursor inside the grid band as well as inside the cell, so the
            // header and footer do not light up cards under them.
            boolean inGrid  = my >= GRID_TOP && my < this.field_22790 - GRID_BOTTOM_MARGIN && !menuOpen;
            boolean hovered = inGrid && mx >= imgX && mx < imgX + cellW && my >= imgY && my < imgY + cellH;
            boolean focused = (i == focusedGridIndex);
            boolean selected = selectedImages.contains(file);

            // Keyboard focus animates exactly like mouse hover.
            animationManager.update(file, hovered || focused, selected, delta);
            float hAnim = animationManager.ease(animationManager.getHover(file));
            float sAnim = animationManager.easeSpring(animationManager.getSelection(file), 1.5f);

            // The shake offset moves the whole card, border included, while the layout position
            // stays fixed.
            AnimationManager.ShakeOffset shake = animationManager.getShakeOffset(file);
            int sX = imgX + Math.round(shake.x), sY = imgY + Math.round(shake.y);

            // The border colour is green when selected, else white when hovered or focused, else
            // idle.
            int borderCol = selected ? ACCENT_GREEN : (hovered || focused) ? BORDER_ACTIVE : BORDER_IDLE;
            g.method_25294(sX - 1, sY - 1, sX + cellW + 1, sY + cellH + 1, borderCol);
            g.method_25294(sX, sY, sX + cellW, sY + cellH, BG_CARD);

            // Reading through get also marks the texture as recently used in the access-ordered
            // cache, which shields visible thumbnails from eviction.
            class_2960 tex = textureCache.get(file);
            if (tex != null) {
                g.method_25290(class_10799.field_56883, tex, sX, sY, 0, 0, cellW, cellH, cellW, cellH);
            }

            // The name overlay only exists while the hover animation is above zero, so it fades
            // with it.
            if (hAnim > 0) {
                renderHoverOverlay(g, sX, sY, cellW, cellH, hAnim);
                renderThumbOverlayText(g, file, sX, sY, cellW, cellH, hAnim, metadataCache.get(file));
            }

            renderThumbUI(g, sX, sY, cellW, cellH, favs.contains(file.getName()), selected, sAnim);
        }
        g.method_44380();
    }

    /**
     * Darkens the bottom min(h, 44) px in four quarter bands whose alpha grows toward the bottom,
     * up to 20, 70, 140 and 198 at full hover; a 44 px gradient gives four 11 px bands.
     */
    private void renderHoverOverlay(class_332 g, int x, int y, int w, int h, float alpha) {
        int gradH = Math.min(h, 44), gy = y + h - gradH;
        g.method_25294(x, gy, x + w, gy + gradH / 4, Math.min(255, (int)(alpha * 20))  << 24);
        g.method_25294(x, gy + gradH / 4, x + w, gy + gradH / 2, Math.min(255, (int)(alpha * 70))  << 24);
        g.method_25294(x, gy + gradH / 2, x + w, gy + 3 * gradH / 4, Math.min(255, (int)(alpha * 140)) << 24);
        g.method_25294(x, gy + 3 * gradH / 4, x + w, y + h, Math.min(255, (int)(alpha * 198)) << 24);
    }

    /**
     * Draws the name without ".png", clipped to the card. When metadata is shown the name moves up
     * 6 px to make room for a coordinates line.
     */
    private void renderThumbOverlayText(class_332 g, File file, int x, int y,
                                         int w, int h, float hAnim, ScreenshotMetadata meta) {
        // The hover level scaled to 0 to 255 becomes the alpha byte that is ORed onto the text
        // colours.
        int alpha = (int)(hAnim * 255);
        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        int ty = (meta != null && showMeta) ? y + h - 18 : y + h - 12;
        
        String name = file.getName();
        if (name.toLowerCase().endsWith(".png")) name = name.substring(0, name.length() - 4);
        name = clipR(name, w - 8);
        drawText(g, name, x + 4, ty, (alpha << 24) | 0xCCCCCC);
        
        if (meta != null && showMeta) {
            // Coordinates are cast to int, so 12.9 shows as 12 and -3.7 as -3.
            String pos = (int)meta.x + " " + (int)meta.y + " " + (int)meta.z;
            String dim = meta.shortDimension();
            String info = (dim != null && !dim.isEmpty()) ? pos + " · " + dim : pos;
            info = clipR(info, w - 8);
            drawText(g, info, x + 4, ty + 9, (alpha << 24) | 0x4ECF8A);
        }
    }

    /**
     * The tick box fades in with the selection spring. The favourite star moves 14 px right on a
     * selected card so the two do not overlap.
     */
    private void renderThumbUI(class_332 g, int x, int y, int w, int h,
                                boolean isFav, boolean selected, float sAnim) {
        if (sAnim > 0) {
            int alpha = (int)(sAnim * 200);
            g.method_25294(x + 2, y + 2, x + 14, y + 14, alpha << 24);
            drawText(g, "§f✔", x + 3, y + 3, (alpha << 24) | 0xFFFFFF);
        }
        if (isFav) {
            int ox = selected ? 14 : 0;
            g.method_25294(x + ox + 1, y + 1, x + ox + 13, y + 13, 0x88000000);
            drawText(g, "★", x + ox + 2, y + 2, ACCENT_GOLD);
        }
    }

    /**
     * The message is centred in the grid band, and a search with no results gets its own wording.
     */
    private void renderEmptyState(class_332 g) {
        int cx = this.field_22789 / 2, cy = (GRID_TOP + this.field_22790 - GRID_BOTTOM_MARGIN) / 2;
        String l1 = searchQuery.isEmpty() ? "No screenshots yet" : "No results for \"" + searchQuery + "\"";
        String l2 = searchQuery.isEmpty() ? "Press F2 to take one" : "Try a different search";
        drawText(g, l1, cx - field_22793.method_1727(l1) / 2, cy - 6, 0xFF888888);
        drawText(g, l2, cx - field_22793.method_1727(l2) / 2, cy + 8, TEXT_MUTED);
    }

    /**
     * Clamps the panel inside the screen and below the header, then records the hovered item for
     * the click handler.
     */
    private void renderGalleryCtxMenu(class_332 g, int mx, int my) {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        boolean fav = cfg.favorites.contains(contextMenuFile.getName());
        boolean hasMeta = metadataCache.containsKey(contextMenuFile);
        String[] items = galleryCtxItems(fav);
        ctxW = ctxWidth(items);
        ctxX = clamp(contextMenuX, 4, this.field_22789  - ctxW - 4);
        ctxY = clamp(contextMenuY, GRID_TOP + 2, this.field_22790 - CTX_H - 4);
        contextMenuHoverIdx = hitCtx(mx, my, ctxX, ctxY, ctxW);
        // Copy /tp is greyed when the file has no metadata, and Delete is drawn red; greying only
        // changes the look, and the action checks for metadata itself.
        renderCtxPanel(g, items, ctxX, ctxY, ctxW, contextMenuHoverIdx,
                new boolean[]{ false, false, !hasMeta, false, false },
                new boolean[]{ false, false, false, false, true });
    }

    /**
     * The item order is the index contract with executeGalleryCtxItem: 0 open folder, 1 path, 2
     * /tp, 3 favourite, 4 delete.
     */
    private String[] galleryCtxItems(boolean fav) {
        return new String[]{
                "↗ Open in Folder",
                 "⎘ Copy Path",
                 "⎘ Copy /tp",
                 fav ? "★ Remove Favourite" : "★ Favourite",
                 "Delete"
        };
    }

    /**
     * Draws nothing when the content fits. The bar fades in after scrolling, and its alpha snaps
     * to 0 below 0.02 to end the fade.
     */
    private void renderScrollbar(class_332 g) {
        if (filteredScreenshots == null || filteredScreenshots.length == 0 || maxScrollOffset <= 0) return;

        long elapsed = System.currentTimeMillis() - lastScrollTime;
        float tgt = elapsed < SCROLLBAR_FADE_MS ? 1f : 0f;
        scrollbarAlpha += (tgt - scrollbarAlpha) * 0.12f;
        if (scrollbarAlpha < 0.02f) { scrollbarAlpha = 0f; return; }

        int trackX = this.field_22789 - 3 - SCROLLBAR_WIDTH;
        int trackT = LIST_TOP + 10;
        int trackB = this.field_22790 - GRID_BOTTOM_MARGIN - 4;
        int trackH = trackB - trackT;

        g.method_25294(trackX, trackT, trackX + SCROLLBAR_WIDTH, trackB, (int)(scrollbarAlpha * 30) << 24 | 0xFFFFFF);

        // Example: maxScrollOffset 74 and a 112 px band give 186 px of content. On a 104 px track
        // (50 to 154) the thumb is max(16, 104 * 112 / 186) = 62 px, and at offset 37 it starts at
        // 50 + 0.5 * 42 = 71.
        float contentH = maxScrollOffset + (this.field_22790 - GRID_TOP - GRID_BOTTOM_MARGIN);
        float viewRatio = (float)(this.field_22790 - GRID_TOP - GRID_BOTTOM_MARGIN) / contentH;
        int thumbH = Math.max(16, (int)(trackH * viewRatio));
        float ratio = maxScrollOffset > 0 ? currentScrollOffset / maxScrollOffset : 0;
        int thumbY = trackT + (int)(ratio * (trackH - thumbH));

        int ta = Math.min(255, (int)(scrollbarAlpha * 200));
        g.method_25294(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbH, ta << 24 | 0x4ECF8A);
        // A one-pixel light strip on the thumb's left edge.
        g.method_25294(trackX, thumbY, trackX + 1,               thumbY + thumbH, ta << 24 | 0xAAFFFF);
    }

    private void renderFullscreenMode(class_332 g, int mx, int my, float delta) {
        renderViewerTopBar(g, mx, my);
        renderViewerImage(g, mx, my);

        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        if (showMeta) {
            renderViewerInfoBar(g, mx, my);
        } else {
            // With the info bar hidden the seed box is cleared here, so a click cannot copy a seed
            // from an earlier frame.
            seedLabelY2 = -1; seedLabelX2 = -1; seedLabelY1 = -1; seedLabelX1 = -1; seedValue = 0;
        }
        renderViewerFooterBar(g, mx, my);
        if (viewerCtxOpen) renderViewerCtxMenu(g, mx, my);
        if (deleteConfirmOpen)   renderDeleteModal(g, mx, my);
        if (isRenaming) renderRenameModal(g, mx, my);
    }

    /**
     * The metadata toggle sits on the left, the file name in the centre (clipped to the width
     * minus 240), and a position counter on the right.
     */
    private void renderViewerTopBar(class_332 g, int mx, int my) {
        g.method_25294(0, 0, this.field_22789, VIEWER_TOP_H, BG_BAR);
        g.method_25294(0, VIEWER_TOP_H - 1, this.field_22789, VIEWER_TOP_H, BORDER_VIEWER);

        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        String toggleText = showMeta ? "§a● Metadata: ON" : "§7○ Metadata: OFF";
        viewerMetaToggleW = field_22793.method_1727(toggleText) + 12;
        viewerMetaToggleH = 18;
        viewerMetaToggleX = 8;
        viewerMetaToggleY = (VIEWER_TOP_H - viewerMetaToggleH) / 2;
        hoverViewerMetaToggle = isInBounds(mx, my, viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH);
        drawBtn(g, viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH, toggleText, hoverViewerMetaToggle, hoverViewerMetaToggle ? BORDER_HOVER : BORDER_IDLE);

        String fname = selectedImage != null ? selectedImage.getName() : "";
        fname = clipR(fname, this.field_22789 - 240);
        int fw = field_22793.method_1727(fname);
        drawText(g, fname, (this.field_22789 - fw) / 2, 9, TEXT_PRIMARY);

        // The counter is 1-based against the filtered list, e.g. "3 / 12".
        String ctr = (selectedImageIndex + 1) + " / " + filteredScreenshots.length;
        int cw = field_22793.method_1727(ctr);
        drawText(g, ctr, this.field_22789 - 14 - cw, 9, TEXT_MUTED);
    }

    /**
     * Fits the image into the area between the bars, with 50 px side margins and 6 px above and
     * below, keeping the aspect ratio; 16:9 is used until the real size is known.
     */
    private void renderViewerImage(class_332 g, int mx, int my) {
        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        int infoH = showMeta ? VIEWER_INFO_H : 0;
        int areaY1 = VIEWER_TOP_H;
        int areaY2 = this.field_22790 - infoH - VIEWER_FOOTER_H;
        int areaH = areaY2 - areaY1;

        int availW = this.field_22789 - 100;
        int availH = areaH - 12;

        float aspect = 16f / 9f;
        if (selectedImage != null && imageWidthCache.containsKey(selectedImage) && imageHeightCache.containsKey(selectedImage))
            aspect = (float) imageWidthCache.get(selectedImage) / imageHeightCache.get(selectedImage);

        int imgW, imgH;
        // Example: a 400x240 screen with metadata has 300x126 available; 300 / 126 is more than
        // 16/9, so the height limits the image, giving 126 high by round(126 * 16 / 9) = 224 wide.
        if ((float) availW / availH > aspect) { imgH = availH; imgW = Math.round(imgH * aspect); }
        else { imgW = availW; imgH = Math.round(imgW / aspect); }

        int imgX = (this.field_22789 - imgW) / 2; 
        int imgY = areaY1 + (areaH - imgH) / 2;

        // A one-pixel frame drawn behind the image or its placeholder.
        g.method_25294(imgX - 1, imgY - 1, imgX + imgW + 1, imgY + imgH + 1, 0xFF222222);

        if (selectedImageId != null) {
            g.method_25290(class_10799.field_56883, selectedImageId, imgX, imgY, 0, 0, imgW, imgH, imgW, imgH);
        }
        else { 
            g.method_25294(imgX, imgY, imgX + imgW, imgY + imgH, BG_CARD); 
            String ldg = "Loading..."; 
            drawText(g, ldg, imgX + (imgW - field_22793.method_1727(ldg)) / 2, imgY + imgH / 2 - 4, TEXT_MUTED); 
        }

        // Both arrows are 36 px squares inset 12 px from the sides and centred on the image area.
        int arrowCY = areaY1 + areaH / 2;
        leftArrowX  = 12;           leftArrowY  = arrowCY - 18;
        rightArrowX = this.field_22789 - 36 - 12;  rightArrowY = arrowCY - 18;
        hoverLeftArrow  = isInBounds(mx, my, leftArrowX,  leftArrowY,  36, 36);
        hoverRightArrow = isInBounds(mx, my, rightArrowX, rightArrowY, 36, 36);
        renderNavArrow(g, leftArrowX,  leftArrowY,  "‹", hoverLeftArrow);
        renderNavArrow(g, rightArrowX, rightArrowY, "›", hoverRightArrow);
    }

    private void renderNavArrow(class_332 g, int x, int y, String ch, boolean hov) {
        g.method_25294(x, y, x + 36, y + 36, hov ? BG_BTN_HOVER : BG_BTN);
        drawBorder(g, x, y, 36, 36, hov ? BORDER_HOVER : 0xFF333333);
        int tx = x + (36 - field_22793.method_1727(ch)) / 2;
        int ty = y + 14; 
        drawText(g, ch, tx, ty, hov ? TEXT_PRIMARY : 0xFFAAAAAA);
    }

    /**
     * Clears the seed box first and sets it again only when a non-zero seed is drawn, so the click
     * test needs this frame's seed.
     */
    private void renderViewerInfoBar(class_332 g, int mx, int my) {
        int iy = this.field_22790 - VIEWER_INFO_H - VIEWER_FOOTER_H;
        g.method_25294(0, iy, this.field_22789, iy + VIEWER_INFO_H, BG_SCREEN);
        g.method_25294(0, iy, this.field_22789, iy + 1, BORDER_VIEWER);

        seedLabelY2 = -1; seedLabelX2 = -1; seedLabelY1 = -1; seedLabelX1 = -1; seedValue = 0;
        ScreenshotMetadata m = selectedImage != null ? metadataCache.get(selectedImage) : null;
        if (m == null) return;

        int pad = 14;
        int row1Y = iy + 8, row2Y = iy + 22;

        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
        String coords = String.format(Locale.ROOT, "X: %.2f  Y: %.2f  Z: %.2f", m.x, m.y, m.z);
        // Rotation is appended only when yaw or pitch is non-zero.
        if (m.yaw != 0 || m.pitch != 0)
            coords += String.format("  ·  Yaw %.1f°  Pitch %.1f°", m.yaw, m.pitch);
        drawText(g, coords, pad, row1Y, ACCENT_GREEN);

        String dim   = m.shortDimension() != null ? m.shortDimension() : "";
        String biome = m.shortBiome() != null ? m.shortBiome() : "";
        String world = m.worldName != null ? m.worldName : "";
        // Joins dimension, biome and world name with " · ", leaving out empty biome or world
        // parts.
        String pill  = dim
                + (biome.isEmpty() ? "" : " · " + biome)
                + (world.isEmpty() ? "" : " · " + world);
        
        if (!pill.isEmpty()) {
            int pw = field_22793.method_1727(pill) + 16, ph = 16;
            int px = this.field_22789 - pad - pw;
            // Centres the 16 px pill in the top half of the 40 px bar, which gives iy + 2, and
            // never lets it sit higher than that.
            int py = iy + (VIEWER_INFO_H / 2 - ph) / 2;
            if (py < iy + 2) py = iy + 2;
            g.method_25294(px, py, px + pw, py + ph, BG_CARD);
            drawBorder(g, px, py, pw, ph, BORDER_IDLE);
            drawText(g, pill, px + 8, py + (ph - 8) / 2, TEXT_PRIMARY);
        }

        // A seed of 0 counts as absent: no label, no click box.
        if (m.seed != 0) {
            String seedStr = "Seed: " + m.seed;
            int sw = field_22793.method_1727(seedStr);
            boolean seedHov = isInBounds(mx, my, pad - 2, row2Y - 2, sw + 4, 12);
            g.method_25294(pad - 3, row2Y - 2, pad + sw + 3, row2Y + 10, seedHov ? 0x33226622 : 0x22002200);
            drawText(g, seedStr, pad, row2Y, seedHov ? 0xFF88FF88 : 0xFF55AA55);
            seedLabelX1 = pad - 3;     seedLabelY1 = row2Y - 2;
            seedLabelX2 = pad + sw + 3; seedLabelY2 = row2Y + 10;
            seedValue   = m.seed;
        }
    }

    /**
     * A single centred Back button that closes the viewer through the click handler.
     */
    private void renderViewerFooterBar(class_332 g, int mx, int my) {
        int fy = this.field_22790 - VIEWER_FOOTER_H;
        g.method_25294(0, fy, this.field_22789, this.field_22790, BG_BAR);
        g.method_25294(0, fy, this.field_22789, fy + 1, 0xFF222222);
        String lbl = "← Back to Gallery";
        backFooterW = field_22793.method_1727(lbl) + 20;
        backFooterH = 20;
        backFooterX = (this.field_22789 - backFooterW) / 2;
        backFooterY = fy + (VIEWER_FOOTER_H - backFooterH) / 2;
        hoverBackFooter = isInBounds(mx, my, backFooterX, backFooterY, backFooterW, backFooterH);
        drawBtn(g, backFooterX, backFooterY, backFooterW, backFooterH,
                lbl, hoverBackFooter, hoverBackFooter ? BORDER_HOVER : BORDER_IDLE);
    }

    /**
     * The same panel logic as the grid menu, bounded below the viewer top bar; here Copy /tp is
     * item 1, greyed without metadata.
     */
    private void renderViewerCtxMenu(class_332 g, int mx, int my) {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        boolean fav     = selectedImage != null && cfg.favorites.contains(selectedImage.getName());
        boolean hasMeta = selectedImage != null && metadataCache.containsKey(selectedImage);
        String[] items  = viewerCtxItems(fav);
        viewerCtxPanelW = ctxWidth(items);
        viewerCtxPanelX = clamp(viewerCtxX, 4, this.field_22789  - viewerCtxPanelW - 4);
        viewerCtxPanelY = clamp(viewerCtxY, VIEWER_TOP_H + 2, this.field_22790 - CTX_H - 4);
        viewerCtxHoverIdx = hitCtx(mx, my, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW);
        renderCtxPanel(g, items, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW, viewerCtxHoverIdx,
                new boolean[]{ false, !hasMeta, false, false, false },
                new boolean[]{ false, false, false, false, true });
    }

    /**
     * Index contract with executeViewerCtxItem: 0 copy image, 1 /tp, 2 rename, 3 favourite, 4
     * delete.
     */
    private String[] viewerCtxItems(boolean fav) {
        return new String[]{
                 "⎘ Copy Image",
                 "⎘ Copy /tp",
                 "✏ Rename",
                 fav ? "★ Remove Favourite" : "★ Favourite",
                 "Delete"
        };
    }

    /**
     * The widest label plus 10 px padding on each side and 4 px to spare.
     */
    private int ctxWidth(String[] items) {
        int mx = 0; for (String s : items) mx = Math.max(mx, field_22793.method_1727(s));
        return mx + 20 + 4;
    }

    // returns the index of the menu item under the cursor, or -1
    private int hitCtx(int mx, int my, int x, int y, int w) {
        // Walks the same layout as renderCtxPanel. For a panel at y 100, items span 102-122,
        // 122-142, 142-162 and 162-182, then Delete spans 191-211; a click in the 182-190 divider
        // gap returns -1.
        if (!isInBounds(mx, my, x, y, w, CTX_H)) return -1;
        int iy = y + 2;
        for (int i = 0; i < 5; i++) {
            if (i == 4) iy += CTX_DIV_H;
            if (my >= iy && my < iy + CTX_ITEM_H) return i;
            iy += CTX_ITEM_H;
        }
        return -1;
    }

    /**
     * Draws a 2 px offset shadow, then the panel, then the items; Delete is preceded by the
     * divider line. A greyed item never gets the hover highlight, and red wins over grey for the
     * text colour.
     */
    private void renderCtxPanel(class_332 g, String[] items5, int x, int y, int w,
                                 int hovIdx, boolean[] grayed, boolean[] red) {
        g.method_25294(x + 2, y + 2, x + w + 2, y + CTX_H + 2, 0x55000000);
        g.method_25294(x, y, x + w, y + CTX_H, CTX_BG);
        drawBorder(g, x, y, w, CTX_H, CTX_BORDER);

        int iy = y + 2;
        for (int i = 0; i < 5; i++) {
            if (i == 4) { g.method_25294(x + 4, iy + 4, x + w - 4, iy + 5, CTX_BORDER); iy += CTX_DIV_H; }
            boolean isGrayed = grayed != null && grayed[i];
            boolean isRed = red != null && red[i];
            boolean isHov = hovIdx == i && !isGrayed;

            if (isHov) g.method_25294(x, iy, x + w, iy + CTX_ITEM_H, BG_BTN_HOVER);
            int col = isRed ? ACCENT_RED : isGrayed ? TEXT_MUTED : TEXT_PRIMARY;
            drawText(g, items5[i], x + 10, iy + 6, col);
            iy += CTX_ITEM_H;
        }
    }

    /**
     * Dims the whole screen, centres the 300x118 dialog, and places Save and Cancel 10 px under
     * the field; their bounds are stored for the click handler.
     */
    private void renderRenameModal(class_332 g, int mx, int my) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xBB000000);
        int dx = (this.field_22789  - RENAME_MODAL_W) / 2;
        int dy = (this.field_22790 - RENAME_MODAL_H) / 2;
        g.method_25294(dx, dy, dx + RENAME_MODAL_W, dy + RENAME_MODAL_H, 0xFF1A1A1E);
        drawBorder(g, dx, dy, RENAME_MODAL_W, RENAME_MODAL_H, CTX_BORDER);

        String title = "✏ Rename Screenshot";
        drawText(g, title, dx + (RENAME_MODAL_W - field_22793.method_1727(title)) / 2, dy + 10, TEXT_PRIMARY);

        int fx = dx + 15, fy = dy + 32, fh = 20;
        renderRenameField(g, fx, fy, RENAME_FIELD_W, fh);

        String saveLbl = "✔ Save";
        String canLbl = "✖ Cancel";

        int bw = 70, gap = 10;
        // The buttons are centred as a pair around the middle: with width 70 and gap 10, Save
        // starts at dx + 75 and Cancel at dx + 155.
        int bx1 = dx + (RENAME_MODAL_W / 2) - bw - gap / 2;
        int bx2 = bx1 + bw + gap;
        int by  = fy + fh + 10;

        boolean hSave = isInBounds(mx, my, bx1, by, bw, MODAL_BTN_H);
        g.method_25294(bx1, by, bx1 + bw, by + MODAL_BTN_H, hSave ? BG_BTN_HOVER : BG_BTN);
        drawBorder(g, bx1, by, bw, MODAL_BTN_H, hSave ? ACCENT_GREEN : BORDER_IDLE);
        drawText(g, saveLbl, bx1 + (bw - field_22793.method_1727(saveLbl)) / 2, by + 6, TEXT_PRIMARY);

        boolean hCanc = isInBounds(mx, my, bx2, by, bw, MODAL_BTN_H);
        drawBtn(g, bx2, by, bw, MODAL_BTN_H, canLbl, hCanc, hCanc ? BORDER_HOVER : BORDER_IDLE);

        String hint = "Enter to save  •  Esc to cancel";
        drawText(g, hint, dx + (RENAME_MODAL_W - field_22793.method_1727(hint)) / 2, dy + RENAME_MODAL_H - 14, TEXT_MUTED);

        renameConfBtnX = bx1; renameConfBtnY = by; renameConfBtnW = bw;
        renameCancBtnX = bx2; renameCancBtnY = by; renameCancBtnW = bw;
    }

    /**
     * Draws a single-line editor whose pixel scroll follows the caret, and a caret that blinks
     * every 500 ms.
     */
    private void renderRenameField(class_332 g, int x, int y, int w, int h) {
        g.method_25294(x, y, x + w, y + h, BG_SEARCH);
        drawBorder(g, x, y, w, h, BORDER_ACTIVE);

        int maxW    = w - 12;
        String full = renameBuffer.toString();
        String preCursor = full.substring(0, Math.min(renameCursor, full.length()));
        int cursorPx = field_22793.method_1727(preCursor);

        // keep the cursor inside the visible part of the field
        if (cursorPx - renameScrollOff > maxW - 4) renameScrollOff = cursorPx - maxW + 4;
        if (cursorPx < renameScrollOff) renameScrollOff = Math.max(0, cursorPx);

        // Turns the pixel scroll into a count of leading characters by adding glyph widths until
        // the offset is reached, so it can overshoot by part of one glyph.
        int skip = 0, skipped = 0;
        while (skip < full.length() && skipped < renameScrollOff) {
            skipped += field_22793.method_1727(String.valueOf(full.charAt(skip)));
            skip++;
        }
        String visible = clipR(full.substring(skip), maxW);

        int tx = x + 6, ty = y + (h - 8) / 2;
        
        // The select-all highlight covers the visible text only, capped at the field's inner
        // width.
        if (renameAllSelected && !full.isEmpty()) {
            int selW = Math.min(field_22793.method_1727(visible), maxW);
            g.method_25294(tx - 1, ty - 1, tx + selW + 1, ty + 9, 0x554488FF);
        }
        drawText(g, visible, tx, ty, TEXT_PRIMARY);
        
        if ((System.currentTimeMillis() / 500) % 2 == 0) {
            // The caret x is its pixel position minus the scroll, kept between the text start and
            // 6 px before the right edge.
            int cx2 = tx + (cursorPx - renameScrollOff);
            cx2 = Math.max(tx, Math.min(cx2, x + w - 6));
            g.method_25294(cx2, ty - 1, cx2 + 1, ty + 9, TEXT_PRIMARY);
        }
    }

    /**
     * A 280x100 centred dialog shared by single and bulk delete; only the title changes, with the
     * count for bulk. Cancel is drawn on the left and Delete on the right.
     */
    private void renderDeleteModal(class_332 g, int mx, int my) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xBB000000);
        int mw = 280, mh = 100, dx = (this.field_22789 - mw) / 2, dy = (this.field_22790 - mh) / 2;
        g.method_25294(dx, dy, dx + mw, dy + mh, 0xFF1A1A1E);
        drawBorder(g, dx, dy, mw, mh, CTX_BORDER);

        String title = bulkDeleteConfirmOpen
                ? "Delete " + selectedImages.size() + " screenshots?"
                : "Delete screenshot?";
        drawText(g, title, dx + (mw - field_22793.method_1727(title)) / 2, dy + 12, TEXT_PRIMARY);
        String sub = "This cannot be undone.";
        drawText(g, sub, dx + (mw - field_22793.method_1727(sub)) / 2, dy + 26, TEXT_MUTED);

        int bw = 80, gap = 12;
        delCancBtnX = dx + mw / 2 - bw - gap / 2;
        delCancBtnY = dy + 60; delCancBtnW = bw;
        delConfBtnX = delCancBtnX + bw + gap;
        delConfBtnY = dy + 60; delConfBtnW = bw;

        hoverDelCanc = isInBounds(mx, my, delCancBtnX, delCancBtnY, bw, MODAL_BTN_H);
        hoverDelConf = isInBounds(mx, my, delConfBtnX, delConfBtnY, bw, MODAL_BTN_H);
        
        drawBtn(g, delCancBtnX, delCancBtnY, bw, MODAL_BTN_H, "✖ Cancel",
                hoverDelCanc, hoverDelCanc ? BORDER_HOVER : BORDER_IDLE);
        
        g.method_25294(delConfBtnX, delConfBtnY, delConfBtnX + bw, delConfBtnY + MODAL_BTN_H,
                hoverDelConf ? BG_BTN_HOVER : BG_BTN);
        drawBorder(g, delConfBtnX, delConfBtnY, bw, MODAL_BTN_H,
                hoverDelConf ? ACCENT_RED : BORDER_IDLE);
        String delLbl = "✔ Delete";
        drawText(g, delLbl, delConfBtnX + (bw - field_22793.method_1727(delLbl)) / 2, delConfBtnY + 6, ACCENT_RED);
    }

    /**
     * Visible for 3 s. Example: at 100 ms alpha is 0.5; at 2700 ms it is 1 - 200 / 500 = 0.6; from
     * 3000 ms the text is dropped.
     */
    private void renderNotification(class_332 g, float delta) {
        if (notificationText == null) return;
        long elapsed = System.currentTimeMillis() - notificationTime;
        if (elapsed >= NOTIFICATION_VISIBLE_MS) { notificationText = null; return; }

        // fade in over 200ms, fade out over the last 500ms
        float alpha = elapsed < 200 ? elapsed / 200f
                : elapsed > NOTIFICATION_VISIBLE_MS - 500
                ? 1f - (elapsed - (NOTIFICATION_VISIBLE_MS - 500)) / 500f : 1f;
        int textAlpha = (int)(alpha * 255);

        String text = notificationText.getString();
        int tw = field_22793.method_1727(text), cx = this.field_22789 / 2;
        // The notification sits 24 px above the footer; both modes use a 36 px footer, so its
        // height on screen is the same in each.
        int ny = selectedImage != null ? this.field_22790 - VIEWER_FOOTER_H - 24 : this.field_22790 - BOTTOM_BAR_HEIGHT - 24;
        g.method_25294(cx - tw / 2 - 10, ny - 4, cx + tw / 2 + 10, ny + 14, (int)(alpha * 200) << 24 | 0x101010);
        drawText(g, text, cx - tw / 2, ny, textAlpha << 24 | 0xDDDDDD);
    }

    /**
     * Centres the label, taking the text to be 8 px tall.
     */
    private void drawBtn(class_332 g, int x, int y, int w, int h, String label, boolean hov, int border) {
        g.method_25294(x, y, x + w, y + h, hov ? BG_BTN_HOVER : BG_BTN);
        drawBorder(g, x, y, w, h, border);
        drawText(g, label, x + (w - field_22793.method_1727(label)) / 2, y + (h - 8) / 2, TEXT_PRIMARY);
    }

    /**
     * Four one-pixel strips along the inside edges of the rectangle.
     */
    private void drawBorder(class_332 g, int x, int y, int w, int h, int color) {
        g.method_25294(x, y, x + w, y + 1, color); g.method_25294(x, y + h - 1, x + w, y + h, color);
        g.method_25294(x, y, x + 1, y + h, color); g.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Half-open: a point on the right or bottom edge is outside.
     */
    private boolean isInBounds(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * When hi is below lo the result is lo, so a panel wider than the screen pins to x 4.
     */
    private int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    // trims from the right and appends ".." when too wide
    private String clipR(String s, int maxW) {
        // Removes one character at a time until the text with ".." fits; one character plus ".."
        // is the shortest result, even if that is still too wide.
        if (field_22793.method_1727(s) <= maxW) return s;
        while (s.length() > 1 && field_22793.method_1727(s + "..") > maxW) s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    // keeps the longest suffix that fits
    private String clipL(String s, int maxW) {
        // Binary search for the smallest start index whose suffix fits, which relies on suffixes
        // getting narrower as the start moves right; if no suffix fits, the last character is
        // kept.
        if (field_22793.method_1727(s) <= maxW) return s;
        int low = 0, high = s.length() - 1, ans = s.length() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (field_22793.method_1727(s.substring(mid)) <= maxW) { ans = mid; high = mid - 1; }
            else low = mid + 1;
        }
        return s.substring(ans);
    }

    private void drawText(class_332 g, String text, int x, int y, int color) {
        g.method_51433(field_22793, text, x, y, color, false);
    }

    private void drawText(class_332 g, class_2561 text, int x, int y, int color) {
        g.method_51439(field_22793, text, x, y, color, false);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Wheel scrolling only works in the grid with no context menu or bulk dialog open.
        // Example: one notch with vertical -1 from rest adds 18 to the velocity and aims 144 px
        // ahead of the current offset.
        if (selectedImage == null && contextMenuFile == null && !bulkDeleteConfirmOpen) {
            scrollVelocity    -= (float) vertical * SCROLL_IMPULSE * 0.4f;
            targetScrollOffset = Math.max(0f, Math.min((float) maxScrollOffset, currentScrollOffset + scrollVelocity * 8f));
            lastScrollTime = System.currentTimeMillis();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        double mx = event.comp_4798(), my = event.comp_4799();
        boolean isLeft = event.method_74245() == 0, isRight = event.method_74245() == 1;

        // While a delete dialog is open every click is consumed; only its two buttons act.
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) {
            if (isLeft) {
                if (isInBounds(mx, my, delConfBtnX, delConfBtnY, delConfBtnW, MODAL_BTN_H)) executeDelete();
                if (isInBounds(mx, my, delCancBtnX, delCancBtnY, delCancBtnW, MODAL_BTN_H)) cancelDelete();
            }
            return true;
        }

        if (isRenaming) {
            int dx = (this.field_22789  - RENAME_MODAL_W) / 2, dy = (this.field_22790 - RENAME_MODAL_H) / 2;
            if (isLeft) {
                if (isInBounds(mx, my, renameConfBtnX, renameConfBtnY, renameConfBtnW, MODAL_BTN_H)) {
                    finishRenaming(); return true;
                }
                if (isInBounds(mx, my, renameCancBtnX, renameCancBtnY, renameCancBtnW, MODAL_BTN_H)) {
                    cancelRenaming(); return true;
                }
                // A left click outside the rename dialog cancels the rename.
                if (!isInBounds(mx, my, dx, dy, RENAME_MODAL_W, RENAME_MODAL_H)) {
                    cancelRenaming(); return true;
                }
            }
            return true;
        }

        // Any click closes the menu. The item under the cursor runs first, and a click outside the
        // panel just dismisses it.
        if (contextMenuFile != null) {
            int hit = hitCtx((int) mx, (int) my, ctxX, ctxY, ctxW);
            if (hit >= 0) executeGalleryCtxItem(contextMenuFile, hit);
            contextMenuFile = null; 
            return true;
        }

        if (viewerCtxOpen) {
            int hit = hitCtx((int) mx, (int) my, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW);
            if (hit >= 0) executeViewerCtxItem(hit);
            viewerCtxOpen = false; 
            return true;
        }

        if (selectedImage != null) {
            if (isLeft && isInBounds(mx, my, viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH)) {
                ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
                // The toggle is saved at once, and the next frame lays out the viewer with or
                // without the info bar.
                cfg.showMetadata = !cfg.showMetadata;
                cfg.save();
                return true;
            }
            if (isLeft && isInBounds(mx, my, leftArrowX, leftArrowY, 36, 36))         { navigateImage(-1); return true; }
            if (isLeft && isInBounds(mx, my, rightArrowX, rightArrowY, 36, 36))        { navigateImage(1);  return true; }
            if (isLeft && isInBounds(mx, my, backFooterX, backFooterY, backFooterW, backFooterH)) { closeFullscreen(); return true; }
            // seedLabelX1 is non-negative only after a frame has drawn a seed, so this does
            // nothing before that or when metadata is hidden.
            if (isLeft && seedLabelX1 >= 0 && isInBounds(mx, my, seedLabelX1, seedLabelY1, seedLabelX2 - seedLabelX1, seedLabelY2 - seedLabelY1) && seedValue != 0) {
                this.field_22787.field_1774.method_1455(String.valueOf(seedValue));
                showNotification("§f✔ Seed copied: " + seedValue);
                return true;
            }
            if (isRight) { 
                viewerCtxOpen = true; 
                viewerCtxX = (int) mx; 
                viewerCtxY = (int) my; 
                return true; 
            }
            return super.method_25402(event, doubled);
        }

        // Every click in the header band is consumed, and a left click on no control there removes
        // focus from the search field.
        if (my < LIST_TOP) {
            if (isLeft) {
                if (isInBounds(mx, my, folderBtnX, folderBtnY, folderBtnW, 20)) { 
                    openFileInDesktop(ScreenshotGalleryConfig.getInstance().getScreenshotDirectory(this.field_22787.field_1697)); 
                    return true; 
                }
                if (isInBounds(mx, my, selectBtnX, selectBtnY, selectBtnW, 20)) {
                    selectMode = !selectMode; 
                    // Turning select mode off also clears the current selection.
                    if (!selectMode) selectedImages.clear(); 
                    return true;
                }
                if (isInBounds(mx, my, sortBtnX, sortBtnY, sortBtnW, 20)) {
                    // Advances to the next mode and wraps after NAME_DESC. A reload is needed
                    // because sorting only happens in loadScreenshots.
                    sortMode = SortMode.values()[(sortMode.ordinal() + 1) % SortMode.values().length];
                    loadScreenshots(); 
                    return true;
                }
                if (isInBounds(mx, my, searchFldX, searchFldY, searchFldW, 20)) { 
                    searchFocused = true; 
                    return true; 
                }
                searchFocused = false;
            }
            return true;
        }

        // The footer band consumes clicks; its buttons only exist while something is selected.
        if (my >= this.field_22790 - BOTTOM_BAR_HEIGHT) {
            if (isLeft && !selectedImages.isEmpty()) {
                if (isInBounds(mx, my, delFooterX, delFooterY, delFooterW, 20)) {
                    bulkDeleteConfirmOpen = true; 
                    return true;
                }
                if (isInBounds(mx, my, favFooterX, favFooterY, favFooterW, 20)) {
                    bulkToggleFavourite(); 
                    return true;
                }
            }
            return true;
        }

        searchFocused = false;

        // clicking near the scrollbar jumps to that position
        if (isLeft && maxScrollOffset > 0) {
            int trackX = this.field_22789 - 3 - SCROLLBAR_WIDTH;
            int trackT = LIST_TOP + 10, trackB = this.field_22790 - GRID_BOTTOM_MARGIN - 4; // the track renderScrollbar draws
            // The hit zone reaches 6 px left of the track and out to the screen edge. With the
            // track at 50 to 154, a click at y 102 gives a ratio of 0.5 and a target of 37 when
            // maxScrollOffset is 74.
            if (mx >= trackX - 6 && mx <= this.field_22789 && my >= trackT && my <= trackB) {
                float clickRatio = (float)(my - trackT) / (trackB - trackT);
                targetScrollOffset = clickRatio * maxScrollOffset;
                lastScrollTime = System.currentTimeMillis();
                return true;
            }
        }

        // A right click opens the file's menu at the cursor. A left click with Ctrl held or in
        // select mode toggles selection; otherwise it opens the viewer.
        File hovered = getHoveredFile(mx, my);
        if (hovered != null) {
            if (isRight) { 
                contextMenuFile = hovered; 
                contextMenuX = (int) mx; 
                contextMenuY = (int) my; 
                return true; 
            }
            if (isLeft) {
                boolean ctrl = class_3675.method_15987(class_310.method_1551().method_22683(), GLFW.GLFW_KEY_LEFT_CONTROL)
                            || class_3675.method_15987(class_310.method_1551().method_22683(), GLFW.GLFW_KEY_RIGHT_CONTROL);
                
                if (ctrl || selectMode) {
                    if (selectedImages.contains(hovered)) {
                        selectedImages.remove(hovered);
                    } else {
                        selectedImages.add(hovered);
                        // The shake plays only when a file is added to the selection, not when it
                        // is removed.
                        animationManager.triggerShake(hovered);
                    }
                } else {
                    openFullscreen(hovered);
                }
                return true;
            }
        }
        
        return super.method_25402(event, doubled);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        boolean ctrl = class_3675.method_15987(class_310.method_1551().method_22683(), GLFW.GLFW_KEY_LEFT_CONTROL)
                    || class_3675.method_15987(class_310.method_1551().method_22683(), GLFW.GLFW_KEY_RIGHT_CONTROL);

        if (isRenaming) {
            switch (key) {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { finishRenaming(); return true; }
                case GLFW.GLFW_KEY_ESCAPE -> { cancelRenaming(); return true; }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    // Backspace with everything selected empties the buffer; otherwise it removes
                    // the character before the caret.
                    if (renameAllSelected) { renameBuffer.setLength(0); renameCursor = 0; renameAllSelected = false; }
                    else if (renameCursor > 0) { renameBuffer.deleteCharAt(renameCursor - 1); renameCursor--; }
                    return true;
                }
                case GLFW.GLFW_KEY_DELETE -> {
                    if (renameAllSelected) { renameBuffer.setLength(0); renameCursor = 0; renameAllSelected = false; }
                    else if (renameCursor < renameBuffer.length()) renameBuffer.deleteCharAt(renameCursor);
                    return true;
                }
                case GLFW.GLFW_KEY_RIGHT -> { renameAllSelected = false; if (renameCursor < renameBuffer.length()) renameCursor++; return true; }
                case GLFW.GLFW_KEY_LEFT -> { renameAllSelected = false; if (renameCursor > 0) renameCursor--; return true; }
                case GLFW.GLFW_KEY_HOME -> { renameAllSelected = false; renameCursor = 0; return true; }
                case GLFW.GLFW_KEY_END -> { renameAllSelected = false; renameCursor = renameBuffer.length(); return true; }
                // Unlisted keys are swallowed while renaming, so they cannot trigger grid or
                // viewer actions; printable characters arrive through method_25400 instead.
                default -> {
                    if (ctrl && key == GLFW.GLFW_KEY_A) { 
                        renameAllSelected = true; renameCursor = renameBuffer.length(); 
                        return true; 
                    }
                    if (ctrl && key == GLFW.GLFW_KEY_V) {
                        String clip = this.field_22787.field_1774.method_1460();
                        if (clip != null && !clip.isEmpty()) {
                            if (renameAllSelected) { renameBuffer.setLength(0); renameCursor = 0; renameAllSelected = false; }
                            // strip characters not allowed in file names
                            String safe = clip.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
                            // Inserts at the caret, moves the caret past the pasted text, and
                            // replaces everything first when all was selected.
                            renameBuffer.insert(renameCursor, safe);
                            renameCursor += safe.length();
                        }
                        return true;
                    }
                    return true;
                }
            }
        }

        // Escape cancels and Enter confirms; every other key is swallowed while the dialog is
        // open.
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) {
            if (key == GLFW.GLFW_KEY_ESCAPE)                                    { cancelDelete(); return true; }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)   { executeDelete(); return true; }
            return true;
        }

        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape closes the innermost thing first: grid menu, then viewer menu, then viewer,
            // then search focus, and only then leaves for the parent screen.
            if      (contextMenuFile != null) { contextMenuFile = null; return true; }
            else if (viewerCtxOpen)           { viewerCtxOpen = false;  return true; }
            else if (selectedImage != null)   { closeFullscreen();      return true; }
            else if (searchFocused)           { searchFocused = false;  return true; }
            else                              { this.field_22787.method_1507(parent); return true; }
        }

        // Only Backspace edits the search from here, removing the last character; typed characters
        // come in through method_25400.
        if (searchFocused && key == GLFW.GLFW_KEY_BACKSPACE) {
            if (searchBuffer.length() > 0) {
                searchBuffer.deleteCharAt(searchBuffer.length() - 1);
                searchQuery = searchBuffer.toString();
                searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
            }
            return true;
        }

        if (selectedImage != null) {
            if (key == GLFW.GLFW_KEY_LEFT)  { navigateImage(-1); return true; }
            if (key == GLFW.GLFW_KEY_RIGHT) { navigateImage(1);  return true; }
        }

        // Arrow keys move grid focus and clamp at the ends rather than wrap. From no focus the
        // start is index 0, so the first Right press lands on index 1.
        if (selectedImage == null && !searchFocused && filteredScreenshots.length > 0) {
            int cols = getColumns();
            int idx = Math.max(0, focusedGridIndex);
            boolean moved = false;
            if (key == GLFW.GLFW_KEY_RIGHT) { idx = Math.min(filteredScreenshots.length - 1, idx + 1);   moved = true; }
            if (key == GLFW.GLFW_KEY_LEFT)  { idx = Math.max(0, idx - 1);                                 moved = true; }
            if (key == GLFW.GLFW_KEY_DOWN)  { idx = Math.min(filteredScreenshots.length - 1, idx + cols); moved = true; }
            if (key == GLFW.GLFW_KEY_UP)    { idx = Math.max(0, idx - cols);                              moved = true; }
            // After moving, the grid scrolls just enough to bring the focused row into view.
            if (moved) { focusedGridIndex = idx; scrollToFocused(); return true; }
            if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && focusedGridIndex >= 0 && focusedGridIndex < filteredScreenshots.length) {
                openFullscreen(filteredScreenshots[focusedGridIndex]); return true;
            }
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        char c = (char) event.comp_4793();
        if (isRenaming) {
            // Control characters and the file-name characters that paste strips are dropped, so
            // typing and pasting accept the same set.
            if (Character.isISOControl(c)) return true;
            if ("\\/:*?\"<>|".indexOf(c) >= 0) return true;

            if (renameAllSelected) { 
                renameBuffer.setLength(0); 
                renameCursor = 0; 
                renameAllSelected = false; 
            }
            renameBuffer.insert(renameCursor, c); 
            renameCursor++;
            return true;
        }
        if (searchFocused) {
            // Search input only appends at the end; filtering waits for the debounce.
            if (!Character.isISOControl(c)) {
                searchBuffer.append(c);
                searchQuery = searchBuffer.toString();
                searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
            }
            return true;
        }
        return super.method_25400(event);
    }

    /**
     * Shows the file in the viewer using whatever texture is cached. method_25426 then sees
     * selectedImage set, so it only resets the search buffer and does not reload.
     */
    private void openFullscreen(File file) {
        selectedImage   = file;
        selectedImageId = textureCache.get(file);
        for (int i = 0; i < filteredScreenshots.length; i++)
            if (filteredScreenshots[i].equals(file)) { selectedImageIndex = i; break; }
        
        this.method_25426();
    }

    /**
     * Going back to the grid triggers a reload through method_25426, because selectedImage is null
     * again.
     */
    private void closeFullscreen() {
        selectedImage = null; 
        selectedImageId = null; 
        viewerCtxOpen = false;
        this.method_25426();
    }

    private void navigateImage(int dir) {
        if (filteredScreenshots.length == 0) return;
        // Wraps both ways: at index 0 of 5 with dir -1 the result is (0 - 1 + 5) % 5 = 4.
        selectedImageIndex = (selectedImageIndex + dir + filteredScreenshots.length) % filteredScreenshots.length;
        selectedImage = filteredScreenshots[selectedImageIndex];
        selectedImageId = textureCache.get(selectedImage);
        // Starts a load when the new image is not cached; render picks up its id once the load is
        // done.
        if (selectedImageId == null) getOrLoadTexture(selectedImage);
        viewerCtxOpen = false;
        
        this.method_25426();
    }

    private void scrollToFocused() {
        // Scrolls only when the focused row is cut off, aligning its top or bottom with a 4 px
        // margin.
        if (focusedGridIndex < 0 || filteredScreenshots.length == 0) return;
        int rowH = getThumbH() + getGap();
        int row  = focusedGridIndex / getColumns();
        int itemT = GRID_TOP + row * rowH;
        int itemB = itemT + getThumbH();
        int viewB = this.field_22790 - GRID_BOTTOM_MARGIN;
        if (itemT - currentScrollOffset < GRID_TOP)
            targetScrollOffset = Math.max(0, itemT - GRID_TOP - 4);
        else if (itemB - currentScrollOffset > viewB)
            targetScrollOffset = Math.min(maxScrollOffset, itemB - viewB + 4);
    }

    private void executeGalleryCtxItem(File file, int idx) {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        // Indices follow the order of galleryCtxItems.
        switch (idx) {
            case 0 -> openFileInDesktop(file.getParentFile());
            case 1 -> { this.field_22787.field_1774.method_1455(file.getAbsolutePath()); showNotification("§f✔ Path copied"); }
            case 2 -> {
                ScreenshotMetadata m = metadataCache.get(file);
                if (m != null) {
                    String cmd = String.format(Locale.ROOT, "/tp @s %.2f %.2f %.2f %.1f %.1f", m.x, m.y, m.z, m.yaw, m.pitch);
                    this.field_22787.field_1774.method_1455(cmd);
                    showNotification("§f✔ Copied: " + cmd);
                }
            }
            case 3 -> {
                // Set.remove reports whether the name was a favourite, which decides the toggle
                // direction; the reload re-sorts favourites to the front.
                boolean wasFav = cfg.favorites.remove(file.getName());
                if (!wasFav) cfg.favorites.add(file.getName());
                cfg.save();
                showNotification(wasFav ? "§7★ Removed from Favourites" : "§e★ Added to Favourites");
                loadScreenshots();
            }
            case 4 -> { 
                // Opens the single-file confirmation. Nothing is deleted until executeDelete runs.
                pendingDeleteFile = file; deleteConfirmOpen = true; bulkDeleteConfirmOpen = false; 
            }
        }
    }

    private void executeViewerCtxItem(int idx) {
        // Acts on the viewed file; indices follow the order of viewerCtxItems.
        if (selectedImage == null) return;
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        switch (idx) {
            case 0 -> {
                // The success and failure callbacks go through class_310.method_1551().execute
                // before they touch notification state.
                ImageUtils.copyImageToClipboard(selectedImage,
                    () -> class_310.method_1551().execute(() -> showNotification("§f✔ Copied to clipboard!")),
                    () -> class_310.method_1551().execute(() -> showNotification("§c✘ Failed to copy image!")));
            }
            case 1 -> {
                ScreenshotMetadata m = metadataCache.get(selectedImage);
                if (m != null) {
                    String cmd = String.format(Locale.ROOT, "/tp @s %.2f %.2f %.2f %.1f %.1f", m.x, m.y, m.z, m.yaw, m.pitch);
                    this.field_22787.field_1774.method_1455(cmd);
                    showNotification("§f✔ Copied: " + cmd);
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
            case 4 -> { pendingDeleteFile = selectedImage; deleteConfirmOpen = true; }
        }
    }

    /**
     * For each file: drop the pending texture load, delete the metadata and the image, then forget
     * the cached metadata.
     */
    private void executeDelete() {
        if (bulkDeleteConfirmOpen) {
            int count = selectedImages.size();
            for (File f : selectedImages) {
                cancelLoadingFuture(f);
                ScreenshotMetadata.deleteMetadata(this.field_22787.field_1697, f.getName());
                ImageUtils.deleteImage(f);
                metadataCache.remove(f);
            }
            selectedImages.clear();
            showNotification("§c✖ Deleted " + count + " screenshot" + (count == 1 ? "" : "s"));
            bulkDeleteConfirmOpen = false;
            loadScreenshots();
        } else if (pendingDeleteFile != null) {
            cancelLoadingFuture(pendingDeleteFile);
            ScreenshotMetadata.deleteMetadata(this.field_22787.field_1697, pendingDeleteFile.getName());
            ImageUtils.deleteImage(pendingDeleteFile);
            metadataCache.remove(pendingDeleteFile);
            showNotification("§c✖ Deleted " + pendingDeleteFile.getName());
            // Recorded before pendingDeleteFile is cleared, so the viewer closes when the deleted
            // file was the one on screen.
            boolean wasFullscreen = selectedImage != null && selectedImage.equals(pendingDeleteFile);
            pendingDeleteFile = null; 
            deleteConfirmOpen = false;
            // Closing the viewer already starts a load through method_25426, so the next call only
            // sets reloadRequested and one more load follows.
            if (wasFullscreen) closeFullscreen();
            loadScreenshots();
        }
    }

    private void cancelDelete() {
        deleteConfirmOpen = false; 
        bulkDeleteConfirmOpen = false; 
        pendingDeleteFile = null;
    }

    /**
     * Toggles every selected file on its own. The message says "Added" if any file was added, even
     * when others in the same selection were removed.
     */
    private void bulkToggleFavourite() {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        boolean anyAdded = false;
        for (File f : selectedImages) {
            if (!cfg.favorites.remove(f.getName())) { cfg.favorites.add(f.getName()); anyAdded = true; }
        }
        cfg.save();
        showNotification(anyAdded ? "§e★ Added to Favourites" : "§7★ Removed from Favourites");
        selectedImages.clear();
        loadScreenshots();
    }

    /**
     * Loads the current name without ".png" into the editor, with the caret at the end and nothing
     * selected.
     */
    private void startRenaming() {
        if (selectedImage == null) return;
        isRenaming = true;
        renameBuffer.setLength(0);
        String name = selectedImage.getName();
        if (name.toLowerCase().endsWith(".png")) name = name.substring(0, name.length() - 4);
        renameBuffer.append(name);
        renameCursor = renameBuffer.length(); renameAllSelected = false; renameScrollOff = 0;
        viewerCtxOpen = false;
    }

    /**
     * Cancels the placeholder, not the image load. Because the map entry is gone, the load's
     * completion sees a mismatch and closes its image without caching it.
     */
    private void cancelLoadingFuture(File file) {
        CompletableFuture<Void> future = loadingFutures.remove(file);
        if (future != null) future.cancel(true);
    }

    private void finishRenaming() {
        if (!isRenaming) return;
        // Surrounding spaces are trimmed. An empty name keeps the dialog open and only shows a
        // message.
        String newName = renameBuffer.toString().trim();
        if (newName.isEmpty()) { showNotification("§c✖ Name cannot be empty"); return; }
        try {
            File renamed = ImageUtils.renameImage(selectedImage, newName);
            // If renameImage returns the same file nothing moved, and the dialog just closes.
            if (!renamed.equals(selectedImage)) {
                cancelLoadingFuture(selectedImage);
                // Moves the metadata record and any favourite entry to the new file name.
                ScreenshotMetadata.renameMetadata(this.field_22787.field_1697, selectedImage.getName(), renamed.getName());
                ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
                if (cfg.favorites.remove(selectedImage.getName())) { cfg.favorites.add(renamed.getName()); cfg.save(); }
                
                // Re-keys the texture, size and metadata caches from the old File to the new one,
                // so the viewer keeps its image without reloading it.
                class_2960 id = textureCache.remove(selectedImage);
                if (id != null) textureCache.put(renamed, id);
                Integer w = imageWidthCache.remove(selectedImage), h = imageHeightCache.remove(selectedImage);
                if (w != null && h != null) { imageWidthCache.put(renamed, w); imageHeightCache.put(renamed, h); }
                ScreenshotMetadata m = metadataCache.remove(selectedImage);
                if (m != null) metadataCache.put(renamed, m);
                selectedImage = renamed; selectedImageId = textureCache.get(renamed);
                isRenaming = false; renameBuffer.setLength(0);
                // Reload so the new name sorts into place; the completion re-finds the viewer
                // index by the new path.
                loadScreenshots(); 
                showNotification("§f✔ Renamed to " + renamed.getName());
            } else { 
                isRenaming = false; 
                renameBuffer.setLength(0); 
            }
        } catch (Exception e) { 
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

    private File getHoveredFile(double mx, double my) {
        // Hit test by arithmetic rather than by scanning cards. Example: mouse at (110, 120),
        // offset 0, 4 columns of 90 px with 6 px gaps: row 74 / 62 = 1, column 100 / 96 = 1, index
        // 4 + 1 = 5.
        if (my < GRID_TOP || my > this.field_22790 - GRID_BOTTOM_MARGIN) return null;
        // Rebuilds the row index when it is missing or was built for another column count.
        if (rowFirstIndex == null || cachedColumns != getColumns()) rebuildSpatialIndex();

        int cellW = getThumbW(), cellH = getThumbH(), cols = getColumns();
        int gap   = getGap(), startX = getSidePad(), rowH = cellH + gap;

        int relY = (int) my - GRID_TOP + (int) currentScrollOffset;
        int row  = relY / rowH;
        if (row < 0 || row >= rowFirstIndex.length) return null;
        int rowY = GRID_TOP + row * rowH - (int) currentScrollOffset;
        // Points in the gap below a card return null; the card's bottom edge itself still counts.
        if (my < rowY || my > rowY + cellH) return null;

        // A point just left of the first column divides to column 0, and the colX test then
        // rejects it.
        int col  = ((int) mx - startX) / (cellW + gap);
        if (col < 0 || col >= cols) return null;
        int colX = startX + col * (cellW + gap);
        if (mx < colX || mx >= colX + cellW) return null;

        int idx  = rowFirstIndex[row] + col;
        // The last row may be partly filled, so an index past the list end returns null.
        return idx < filteredScreenshots.length ? filteredScreenshots[idx] : null;
    }

    private void showNotification(String text) {
        // A new message replaces the current one and restarts its 3 s timer.
        notificationText = class_2561.method_43470(text);
        notificationTime = System.currentTimeMillis();
    }

    /**
     * Used for the header Folder button and, with the parent directory, for "Open in Folder".
     */
    private void openFileInDesktop(File file) {
        class_156.method_668().method_672(file);
    }

    private class_2960 getOrLoadTexture(File file) {
        // Returns a cached id at once. Otherwise the result is null, and callers find the texture
        // in textureCache on a later frame.
        if (textureCache.containsKey(file)) return textureCache.get(file);
        if (loadingFutures.containsKey(file)) return null;

        // The placeholder is registered before the load starts, so calls made during the load
        // return null instead of starting a duplicate.
        CompletableFuture<Void> placeholder = new CompletableFuture<>();
        loadingFutures.put(file, placeholder);

        CompletableFuture<Void> future = ImageUtils.loadNativeImageAsync(file)
                .thenAcceptAsync(img -> {
                    // closed meanwhile, or the load was cancelled (file deleted or renamed)
                    if (this.field_22787.field_1755 != this || loadingFutures.get(file) != placeholder) {
                        if (img != null) img.close();
                        return;
                    }
                    if (img != null) {
                        imageWidthCache.put(file, img.method_4307());
                        imageHeightCache.put(file, img.method_4323());

                        // evict the least recently used texture, sparing the one shown in the viewer
                        if (textureCache.size() >= MAX_TEXTURES) {
                            // The access-ordered map iterates from least to most recently used,
                            // and render's reads keep visible thumbnails at the end. The first
                            // entry that is not the viewer's texture is evicted.
                            File eldest = null;
                            for (Map.Entry<File, class_2960> entry : textureCache.entrySet()) {
                                if (selectedImageId == null || !entry.getValue().equals(selectedImageId)) { 
                                    eldest = entry.getKey(); break; 
                                }
                            }
                            if (eldest != null) {
                                class_2960 evicted = textureCache.remove(eldest);
                                // Removing the evicted file's loading entry lets the viewport
                                // scheduler load it again when it scrolls back into view.
                                loadingFutures.remove(eldest);
                                if (evicted != null && this.field_22787.method_1531() != null)
                                    this.field_22787.method_1531().method_4615(evicted);
                            }
                        }
                        class_1043 tex = new class_1043(() -> "gallery_" + file.getName(), img);
                        // Each load gets a fresh random id, so a re-key after a rename keeps a
                        // valid id and a reload never reuses an evicted one.
                        class_2960 id = class_2960.method_60655("screenshotgallery", "gallery_" + UUID.randomUUID().toString().substring(0, 8));
                        this.field_22787.method_1531().method_4616(id, tex);
                        tex.method_4524();
                        textureCache.put(file, id);
                    }
                    // The entry is cleared before the placeholder completes, so the file counts as
                    // cached rather than pending.
                    loadingFutures.remove(file);
                    placeholder.complete(null);
                }, this.field_22787);

        // A failed load clears its entry, so the viewport scheduler will try it again on a later
        // frame.
        future.exceptionally(ex -> { 
            loadingFutures.remove(file); 
            placeholder.completeExceptionally(ex); 
            return null; 
        });
        return null;
    }

    @Override
    public void method_25432() {
        super.method_25432();
        for (CompletableFuture<Void> f : loadingFutures.values()) f.cancel(true);
        loadingFutures.clear();
        if (this.field_22787 != null && this.field_22787.method_1531() != null) {
            for (class_2960 id : textureCache.values()) this.field_22787.method_1531().method_4615(id);
        }
        textureCache.clear(); 
        imageWidthCache.clear(); 
        imageHeightCache.clear(); 
        animationManager.clear();
        LOGGER.debug("GalleryScreen removed — released all cached GL textures");
    }
}
