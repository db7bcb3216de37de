/*
 * Shows the screenshots folder as a thumbnail grid with search, sorting, multi-select and bulk
 * actions, plus a single-image viewer with a rename dialog. loadScreenshots lists and sorts PNG
 * files on a worker thread and publishes them on the client thread; applyFilter narrows them into
 * filteredScreenshots, which both the grid and the viewer index into. Thumbnails load lazily via
 * getOrLoadTexture into an access-ordered cache capped at MAX_TEXTURES. Each render pass stores
 * button and menu rectangles in fields that mouseClicked hit-tests, so clicks use the last drawn
 * frame's geometry. Open modals and menus take input before the layers beneath them.
 */
package net.evbelix.screenshotgallery.gui;

import com.mojang.blaze3d.platform.InputConstants;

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
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_A;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_END;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_HOME;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_UP;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_V;

public class GalleryScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(GalleryScreen.class);
    /**
     * Screen restored by keyPressed when Escape reaches the end of its chain, that is when no
     * menu, viewer or focused search field is left to close.
     */
    private final Screen parent;
    /**
     * A non-null selectedImage switches render, mouseClicked and keyPressed into viewer mode;
     * selectedImageId is its texture and stays null until the load finishes, and render keeps
     * re-reading it from textureCache each frame until it appears.
     */
    private File selectedImage = null;
    private ResourceLocation selectedImageId = null;
    /**
     * Position of selectedImage within filteredScreenshots, not allScreenshots, so the counter and
     * arrow navigation follow the active search; -1 before any image is opened.
     */
    private int selectedImageIndex = -1;
    /**
     * Replaced as a whole on the client thread when a load completes and never edited in place,
     * which lets applyFilter hand out this same array when the query is empty.
     */
    private File[] allScreenshots = new File[0];      // ← every screenshot on disk
    private File[] filteredScreenshots = new File[0]; // ← what the grid renders (search applied)

    /**
     * Holds entries only for files that have stored metadata, so containsKey also serves as the
     * test that greys out the Copy /tp menu items; cleared and rebuilt on every completed load.
     */
    private final Map<File, ScreenshotMetadata> metadataCache = new HashMap<>();
    /**
     * Files picked by Ctrl-click or in select mode; while non-empty the footer shows the bulk
     * Delete and Favourite buttons instead of the count. Cleared when select mode is turned off
     * and after either bulk action.
     */
    private final Set<File> selectedImages = new HashSet<>();
    private boolean selectMode = false;
    /**
     * Grid cell that keyboard arrows move and Enter opens; -1 means nothing has focus yet, and
     * applyFilter pulls it back inside the list when the list shrinks.
     */
    private int focusedGridIndex = -1;

    // Toast / action-feedback notifications (copy confirms, rename results, etc.)
    private Component notificationText = null;
    /**
     * Time in milliseconds when the current toast was posted; renderNotification measures its fade
     * against this and drops the toast after NOTIFICATION_VISIBLE_MS.
     */
    private long notificationTime = 0L;
    private static final long NOTIFICATION_VISIBLE_MS = 3000L;

    // Search bar
    private final StringBuilder searchBuffer = new StringBuilder();
    /**
     * searchBuffer is the text being typed, searchQuery the copy applyFilter reads. Each keystroke
     * sets the debounce counter to 2 and render decrements it once per frame, filtering only when
     * it reaches zero, so several keys within those frames cost one filter pass.
     */
    private boolean searchFocused = false;
    private String searchQuery = "";
    private int searchDebounceFrames = 0;
    private static final int SEARCH_DEBOUNCE_FRAMES = 2;

    // Sort
    private enum SortMode {
        /**
         * Cycled in declaration order by the header sort button; the label is what that button
         * shows. Whatever the mode, favourites are sorted ahead of all other files.
         */
        DATE_DESC("Newest First"), DATE_ASC("Oldest First"),
        NAME_ASC("A–Z"), NAME_DESC("Z–A");
        final String label;

        SortMode(String l) {
            label = l;
        }
    }

    private SortMode sortMode = SortMode.DATE_DESC;

    /**
     * Hit rectangles written by the render methods on every frame and read back by mouseClicked;
     * before the first frame draws them they are all zero.
     */
    private int folderBtnX, folderBtnY, folderBtnW;
    private int selectBtnX, selectBtnY, selectBtnW;
    private int sortBtnX, sortBtnY, sortBtnW;
    private int searchFldX, searchFldY, searchFldW;
    private int delFooterX, delFooterY, delFooterW;
    private int favFooterX, favFooterY, favFooterW;
    private int backFooterX, backFooterY, backFooterW, backFooterH;
    private int viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH;
    private int leftArrowX, leftArrowY, rightArrowX, rightArrowY;
    private int delConfBtnX, delConfBtnY, delConfBtnW;
    private int delCancBtnX, delCancBtnY, delCancBtnW;
    private int renameConfBtnX, renameConfBtnY, renameConfBtnW;
    private int renameCancBtnX, renameCancBtnY, renameCancBtnW;

    private static final int MODAL_BTN_H = 20;

    /**
     * Recomputed from the mouse position during rendering and used only to pick hover colours;
     * click handling re-tests the rectangles itself.
     */
    private boolean hoverFolder, hoverSelect, hoverSort;
    private boolean hoverDelFooter, hoverFavFooter, hoverBackFooter;
    private boolean hoverViewerMetaToggle;
    private boolean hoverLeftArrow, hoverRightArrow;
    private boolean hoverDelConf, hoverDelCanc;

    // Right-click context menu (gallery thumbnails)
    private File contextMenuFile = null;
    /**
     * A non-null contextMenuFile means the gallery menu is open for that file. contextMenuX/Y are
     * the raw click point, while ctxX/Y/W hold the clamped panel rectangle from the last render,
     * which the click handler hit-tests.
     */
    private int contextMenuX = -1, contextMenuY = -1;
    private int ctxX, ctxY, ctxW;

    private int contextMenuHoverIdx = -1;

    // Right-click context menu (fullscreen viewer)
    private boolean viewerCtxOpen = false;
    /**
     * Same split as the gallery menu: viewerCtxX/Y is where the right-click landed, and the panel
     * fields are the on-screen rectangle after clamping, refreshed each frame while viewerCtxOpen
     * is true.
     */
    private int viewerCtxX = -1, viewerCtxY = -1;
    private int viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW;

    private int viewerCtxHoverIdx = -1;

    // Rename modal
    private boolean isRenaming = false;
    /**
     * renameCursor stays between 0 and the buffer length. While renameAllSelected is true, the
     * next typed character, paste, Backspace or Delete first empties the buffer, and any caret key
     * clears the flag.
     */
    private StringBuilder renameBuffer = new StringBuilder();
    private int renameCursor = 0;      // caret position as a char index into renameBuffer
    private boolean renameAllSelected = false;
    private int renameScrollOff = 0;      // pixel scroll so long names pan left→right

    private static final int RENAME_MODAL_W = 300;
    private static final int RENAME_MODAL_H = 118;
    /**
     * The field leaves 15 pixels on each side of the 300-pixel modal, matching the fx = dx + 15
     * offset used when drawing it.
     */
    private static final int RENAME_FIELD_W = RENAME_MODAL_W - 30;

    /**
     * deleteConfirmOpen confirms removing pendingDeleteFile; bulkDeleteConfirmOpen confirms
     * removing every file in selectedImages. Either one blocks all other mouse and key input until
     * confirmed or cancelled.
     */
    private boolean deleteConfirmOpen = false;
    private boolean bulkDeleteConfirmOpen = false;
    private File pendingDeleteFile = null;

    // Click seed copy
    private int seedLabelX1 = -1, seedLabelY1 = -1, seedLabelX2 = -1, seedLabelY2 = -1;
    /**
     * Corners of the clickable seed label from the last info-bar render; -1 corners or a zero
     * seedValue mean no seed can be copied this frame.
     */
    private long seedValue = 0L;

    // Last known mouse position
    private int lastMouseX, lastMouseY;

    // Screen-space layout constants (pixels)
    private static final int HEADER_H = 40;
    /**
     * With HEADER_H 40 and FOOTER_H 36, the grid starts at y = 46 and its usable area ends 42
     * pixels above the bottom edge.
     */
    private static final int FOOTER_H = 36;
    private static final int LIST_TOP = HEADER_H;
    private static final int BOTTOM_BAR_HEIGHT = FOOTER_H;
    private static final int GRID_TOP = LIST_TOP + 6;
    private static final int GRID_BOTTOM_MARGIN = BOTTOM_BAR_HEIGHT + 6;
    private static final int VIEWER_TOP_H = 26;
    private static final int VIEWER_INFO_H = 40;
    private static final int VIEWER_FOOTER_H = 36;


    private static final int BG_SCREEN = 0xFF0D0D0D;

    private static final int BG_BAR = 0xFF111111;

    private static final int BG_CARD = 0xFF1A1A1A;

    private static final int BG_BTN = 0xFF1E1E1E;

    private static final int BG_BTN_HOVER = 0xFF2A2A2A; // hovered button surface
    private static final int BG_SEARCH = 0xFF0A0A0A;
    private static final int BORDER_IDLE = 0xFF2A2A2A;
    private static final int BORDER_HOVER = 0xFF555555;
    private static final int BORDER_ACTIVE = 0xFFFFFFFF;
    private static final int BORDER_VIEWER = 0xFF1E1E1E; // viewer panel edge
    private static final int ACCENT_GREEN = 0xFF4ECF8A; // metadata, selection
    private static final int ACCENT_RED = 0xFFE07070;   // delete actions
    private static final int TEXT_PRIMARY = 0xFFCCCCCC;
    private static final int TEXT_MUTED = 0xFF555555;
    private static final int CTX_BG = 0xFF1A1A1A; // context menu background
    private static final int CTX_BORDER = 0xFF3A3A3A; // context menu border

    private static final int ACCENT_GOLD = 0xFFFFCC00;

    // Layout helpers
    private static final int BTN_FOLDER_W = 68;
    /**
     * Fixed header button widths; the search field takes whatever horizontal space remains between
     * the select and sort buttons.
     */
    private static final int BTN_SELECT_W = 90;
    private static final int BTN_SORT_W = 112;

    // Context menu dimensions
    private static final int CTX_ITEM_H = 20;
    /**
     * Panel height is 5 rows of 20, one 9-pixel divider and 2 pixels of padding at top and bottom:
     * 100 + 9 + 4 = 113.
     */
    private static final int CTX_ITEM_PH = 10;  // horizontal pixel padding per item
    private static final int CTX_DIV_H = 9;
    private static final int CTX_H = CTX_ITEM_H * 5 + CTX_DIV_H + 4;


    /**
     * textureCache is built with access order, so each get() moves an entry to the end and
     * iteration starts at the least recently used one; eviction takes the first entry it reaches.
     * loadingFutures holds a placeholder per file while its load is in flight.
     */
    private static final int MAX_TEXTURES = 40;
    private final Map<File, CompletableFuture<Void>> loadingFutures = new HashMap<>();
    private final Map<File, ResourceLocation> textureCache = new LinkedHashMap<>(MAX_TEXTURES, 0.75f, true); // access-ordered for LRU eviction
    private final Map<File, Integer> imageWidthCache = new HashMap<>();
    private final Map<File, Integer> imageHeightCache = new HashMap<>();

    private final AnimationManager animationManager = new AnimationManager();
    /**
     * currentScrollOffset is the offset actually drawn; velocity from the wheel decays by
     * SCROLL_FRICTION each frame, and the offset also eases toward targetScrollOffset, with both
     * clamped to 0..maxScrollOffset.
     */
    private float currentScrollOffset = 0f;
    private float targetScrollOffset = 0f;
    private float scrollVelocity = 0f;
    private static final float SCROLL_FRICTION = 0.85f;
    private static final float SCROLL_IMPULSE = 45.0f;
    private int maxScrollOffset = 0;
    private float scrollbarAlpha = 0f;
    private long lastScrollTime = 0L;
    private static final long SCROLLBAR_FADE_MS = 1500L;
    private static final int SCROLLBAR_WIDTH = 3;
    /**
     * rowFirstIndex[r] is the index of the first file in row r; cachedColumns records the column
     * count it was built for so getHoveredFile can rebuild it when the config changes.
     */
    private int[] rowFirstIndex;
    private int cachedColumns = -1;
    /**
     * A load requested while one is running only sets reloadRequested, and the running load starts
     * one more when it finishes, so at most one worker runs at a time.
     */
    private boolean isLoadingScreenshots = false;
    private boolean reloadRequested = false; // asked for while a load ran: runs once that load is done

    /**
     * Never below 1, so every division and modulo by the column count is safe even when the config
     * holds 0 or a negative value.
     */
    private int getColumns() {
        return Math.max(1, ScreenshotGalleryConfig.getInstance().getColumns());
    }

    private int getGap() {
        return 6;
    }

    private int getSidePad() {
        return 10;
    }

    /**
     * Width left after two side paddings and the gaps, split evenly: a 400-pixel screen with 4
     * columns gives (400 - 20 - 18) / 4 = 90 pixels, and getThumbH then gives 90 * 10 / 16 = 56.
     */
    private int getThumbW() {
        return (width - getSidePad() * 2 - getGap() * (getColumns() - 1)) / getColumns();
    }

    private int getThumbH() {
        return getThumbW() * 10 / 16;
    }

    public GalleryScreen(Screen parent) {
        super(Component.literal("Screenshot Gallery"));
        this.parent = parent;
    }

    /**
     * Run by the framework on open and resize, and directly by openFullscreen, closeFullscreen and
     * navigateImage. There are no vanilla widgets; the files are reloaded only in gallery mode, so
     * stepping through the viewer does not rescan the folder.
     */
    @Override
    protected void init() {
        clearWidgets();
        searchBuffer.setLength(0);
        searchBuffer.append(searchQuery); // ← restore query so init() doesn't wipe an active search
        if (selectedImage == null) loadScreenshots();

    }


    /**
     * Takes a snapshot of the favourites and sort mode on the calling thread, lists and sorts on a
     * worker, then applies the result on the client thread, so the fields read by rendering are
     * only ever written there.
     */
    private void loadScreenshots() {
        if (isLoadingScreenshots) {
            reloadRequested = true;
            return;
        }
        isLoadingScreenshots = true;
        // favourites and sort order as they are now: the sort below runs on another thread
        Set<String> favs = new HashSet<>(ScreenshotGalleryConfig.getInstance().favorites);
        // Captured once so a sort-mode change during the scan cannot alter the comparator halfway;
        // that change instead triggers a follow-up reload through reloadRequested.
        SortMode mode = sortMode;
        CompletableFuture.runAsync(() -> {
            File dir = ScreenshotGalleryConfig.getInstance().getScreenshotDirectory(minecraft.gameDirectory);
            if (dir.exists() && dir.isDirectory()) {
                // The lower-cased name test also accepts files ending in .PNG; listFiles returns
                // null on an I/O error, which is treated as an empty folder.
                File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".png"));
                if (files == null) files = new File[0];

                // Favourites always come first, then the chosen order: under NAME_ASC a favourite
                // b.png sorts before a non-favourite a.png, while two non-favourites compare by
                // name ignoring case.
                Arrays.sort(files, (a, b) -> {
                    boolean fa = favs.contains(a.getName());
                    boolean fb = favs.contains(b.getName());
                    if (fa != fb) return fa ? -1 : 1;
                    return switch (mode) {
                        case DATE_DESC -> Long.compare(b.lastModified(), a.lastModified());
                        case DATE_ASC -> Long.compare(a.lastModified(), b.lastModified());
                        case NAME_ASC -> a.getName().compareToIgnoreCase(b.getName());
                        case NAME_DESC -> b.getName().compareToIgnoreCase(a.getName());
                    };
                });
                final File[] sorted = files;
                // Hands the sorted array to the client thread's queue; from here on the fields are
                // written where render and the input handlers read them.
                minecraft.execute(() -> {
                    isLoadingScreenshots = false;
                    allScreenshots = sorted; // ← populate master list
                    metadataCache.clear();
                    for (File f : allScreenshots) {
                        ScreenshotMetadata m = ScreenshotMetadata.getMetadata(minecraft.gameDirectory, f.getName());
                        if (m != null) metadataCache.put(f, m);
                    }
                    // Passes the animation manager the set of files that still exist after this
                    // scan.
                    animationManager.retainOnly(new HashSet<>(Arrays.asList(allScreenshots)));
                    applyFilter(); // ← re-applies current search
                    // The list may have been re-sorted, for example after a favourite toggle or a
                    // rename, so the viewer's index is looked up again by file; if the file is
                    // absent the previous index is kept.
                    if (selectedImage != null) { // ← the viewer walks the filtered list
                        for (int i = 0; i < filteredScreenshots.length; i++)
                            if (filteredScreenshots[i].equals(selectedImage)) {
                                selectedImageIndex = i;
                                break;
                            }
                    }
                    // Runs the one queued reload, if any, only after this result is in place, so a
                    // sort or favourite change made during the scan is reflected.
                    runRequestedReload();
                });
                return;
            }
            // Reached when the configured folder does not exist or is not a directory; the gallery
            // then shows its empty state.
            minecraft.execute(() -> {
                isLoadingScreenshots = false;
                allScreenshots = new File[0];
                metadataCache.clear();
                applyFilter();
                runRequestedReload();
            });
        });
    }

    /**
     * Called at the end of both completion paths of loadScreenshots; clears the flag before
     * starting, so the new load can queue another request of its own.
     */
    private void runRequestedReload() {
        if (reloadRequested) {
            reloadRequested = false;
            loadScreenshots();
        }
    }

    /**
     * Case-insensitive substring match on the file name with the query trimmed; an empty query
     * reuses allScreenshots directly. It then recomputes scroll limits, the row index and the
     * focus, and schedules texture loads for the visible rows.
     */
    private void applyFilter() {
        String q = searchQuery.trim().toLowerCase();
        filteredScreenshots = q.isEmpty()
                ? allScreenshots
                : Arrays.stream(allScreenshots)
                .filter(f -> f.getName().toLowerCase().contains(q))
                .toArray(File[]::new);

        int cols = getColumns();
        // Ceiling division: 10 files in 3 columns give 4 rows; with 56-pixel thumbs and a 6-pixel
        // gap contentH is 248, and on a 240-pixel screen viewH is 240 - 46 - 42 = 152, so
        // maxScrollOffset is 96.
        int rowCount = (filteredScreenshots.length + cols - 1) / cols;
        int contentH = rowCount * (getThumbH() + getGap());
        int viewH = height - GRID_TOP - GRID_BOTTOM_MARGIN; // full area below header
        maxScrollOffset = Math.max(0, contentH - viewH);
        // Only the target is clamped here; renderGalleryGrid clamps currentScrollOffset on its
        // next frame, so the grid eases back rather than jumping.
        targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);
        rebuildSpatialIndex();
        // When filtering drops the focused cell it moves to the new last cell; an empty result
        // sets it to -1.
        if (focusedGridIndex >= filteredScreenshots.length) focusedGridIndex = filteredScreenshots.length - 1;
        scheduleViewportPriorityLoads();
    }

    /**
     * Stores the first index of every row for the current filtered list and remembers the column
     * count used, which getHoveredFile checks before trusting the index.
     */
    private void rebuildSpatialIndex() {
        int cols = getColumns();
        int rows = (filteredScreenshots.length + cols - 1) / cols;
        rowFirstIndex = new int[rows];
        for (int r = 0; r < rows; r++) rowFirstIndex[r] = r * cols;
        cachedColumns = cols;
    }

    /**
     * Requests textures for rows from 100 pixels above the viewport to 100 pixels below its
     * bottom. With offset 300, row height 62 and height 240, first = 200 / 62 = 3 and last = 594 /
     * 62 = 9, so rows 3 to 9 are requested unless already cached or loading.
     */
    private void scheduleViewportPriorityLoads() {
        if (filteredScreenshots == null || filteredScreenshots.length == 0 || rowFirstIndex == null || rowFirstIndex.length == 0)
            return;
        int rowH = getThumbH() + getGap();
        int cols = getColumns();
        int first = Math.max(0, ((int) currentScrollOffset - 100) / rowH);
        int last = Math.min(rowFirstIndex.length - 1, ((int) currentScrollOffset + height - GRID_TOP + 100) / rowH);
        for (int i = first * cols; i < Math.min(filteredScreenshots.length, (last + 1) * cols); i++) {
            File f = filteredScreenshots[i];
            if (!textureCache.containsKey(f) && !loadingFutures.containsKey(f)) getOrLoadTexture(f);
        }
    }

    /**
     * Left empty so the framework does not paint its default background; render fills the whole
     * screen itself.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Decrements the counter once per frame and filters on the frame it hits zero, so a burst
        // of typing causes a single pass.
        if (searchDebounceFrames > 0 && --searchDebounceFrames == 0) applyFilter(); // ← live debounced filter
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        graphics.fill(0, 0, width, height, BG_SCREEN); // full background

        if (selectedImage != null) {
            // Picks up the viewer texture on the first frame after its load lands in textureCache;
            // until then renderViewerImage shows Loading.
            if (selectedImageId == null) selectedImageId = textureCache.get(selectedImage);
            renderFullscreenMode(graphics, mouseX, mouseY, delta);
        } else {
            renderGalleryMode(graphics, mouseX, mouseY, delta);
        }
        renderNotification(graphics, delta);
    }


    /**
     * Draw order is stacking order: the grid goes first so the solid header and footer hide rows
     * scrolled beneath them, and menus and modals go last so they sit on top.
     */
    private void renderGalleryMode(GuiGraphics graphics, int mx, int my, float delta) {
        renderGalleryGrid(graphics, mx, my, delta); // bottom layer  — grid scrolls under everything
        renderHeaderBar(graphics, mx, my);           // header over content (solid bar)
        renderFooterBar(graphics, mx, my);           // footer over content (solid bar)
        renderScrollbar(graphics);                   // overlay scrollbar on right edge
        if (contextMenuFile != null) renderGalleryCtxMenu(graphics, mx, my);
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) renderDeleteModal(graphics, mx, my);
        if (isRenaming) renderRenameModal(graphics, mx, my);
    }


    private void renderHeaderBar(GuiGraphics graphics, int mx, int my) {
        // Solid background — covers any content scrolling behind it
        graphics.fill(0, 0, width, HEADER_H, BG_BAR);
        // Single bottom separator line
        graphics.fill(0, HEADER_H - 1, width, HEADER_H, BORDER_IDLE);

        // Buttons are 20 pixels high inside the 40-pixel header, so btnY = (40 - 20) / 2 = 10.
        int btnH = 20;
        int btnY = (HEADER_H - btnH) / 2; // vertically centred — consistent row spacing

        // ── Folder button ────────────────────────────────────────────────────
        folderBtnW = BTN_FOLDER_W;
        folderBtnX = 14;
        folderBtnY = btnY;
        hoverFolder = isInBounds(mx, my, folderBtnX, folderBtnY, folderBtnW, btnH);
        drawBtn(graphics, folderBtnX, folderBtnY, folderBtnW, btnH, "Folder", hoverFolder,
                hoverFolder ? BORDER_HOVER : BORDER_IDLE);

        // ── Select button ────────────────────────────────────────────────────
        String selLabel = selectMode ? "Select: ON" : "Select";
        selectBtnW = BTN_SELECT_W;
        selectBtnX = folderBtnX + folderBtnW + 6;
        selectBtnY = btnY;
        hoverSelect = isInBounds(mx, my, selectBtnX, selectBtnY, selectBtnW, btnH);
        int selBorder = selectMode ? ACCENT_GREEN : (hoverSelect ? BORDER_HOVER : BORDER_IDLE);
        drawBtn(graphics, selectBtnX, selectBtnY, selectBtnW, btnH, selLabel, hoverSelect, selBorder);

        // ── Sort button (right-anchored) ─────────────────────────────────────
        String sortLabel = "↕ " + sortMode.label;
        sortBtnW = BTN_SORT_W;
        // Anchored 14 pixels from the right edge, mirroring the folder button's 14-pixel left
        // margin.
        sortBtnX = width - 14 - sortBtnW;
        sortBtnY = btnY;
        hoverSort = isInBounds(mx, my, sortBtnX, sortBtnY, sortBtnW, btnH);
        drawBtn(graphics, sortBtnX, sortBtnY, sortBtnW, btnH, sortLabel, hoverSort,
                hoverSort ? BORDER_HOVER : BORDER_IDLE);

        // ── Search field (fills remaining centre) ────────────────────────────
        searchFldX = selectBtnX + selectBtnW + 10;
        // The field spans from 10 pixels after the select button to 10 pixels before the sort
        // button, and is skipped entirely when that span is 30 pixels or less.
        searchFldW = sortBtnX - 10 - searchFldX; // ← right-anchored to sort button
        searchFldY = btnY;
        if (searchFldW > 30) {
            renderSearchField(graphics, searchFldX, searchFldY, searchFldW, btnH, mx, my);
        }
    }

    /**
     * Shows the muted placeholder only when the buffer is empty and the field unfocused; otherwise
     * it shows the text clipped from the left so the end, where typing happens, stays visible.
     */
    private void renderSearchField(GuiGraphics graphics, int x, int y, int w, int h, int mx, int my) {
        boolean hov = isInBounds(mx, my, x, y, w, h);
        int border = searchFocused ? BORDER_ACTIVE : (hov ? BORDER_HOVER : BORDER_IDLE);
        graphics.fill(x, y, x + w, y + h, BG_SEARCH);
        drawBorder(graphics, x, y, w, h, border);
        int tx = x + 6;
        // Vertical centring for the 8-pixel-high font: a 20-pixel field puts the text at y + 6.
        int ty = y + (h - 8) / 2; // font is 8px high
        int maxW = w - 14;
        String text = searchBuffer.toString();
        if (text.isEmpty() && !searchFocused) {
            drawText(graphics, clipR("Search screenshots...", maxW), tx, ty, TEXT_MUTED);
        } else {
            // Clip to visible window (right portion shows when cursor is near the end)
            String clipped = clipL(text, maxW);
            drawText(graphics, clipped, tx, ty, TEXT_PRIMARY);
            // Blinking caret
            if (searchFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
                // Search editing only appends, so the caret always sits right after the visible
                // text; it blinks by showing on even half-second intervals.
                int cx2 = tx + font.width(clipped);
                // The caret is drawn only while it stays inside the field's 4-pixel right inset.
                if (cx2 < x + w - 4) graphics.fill(cx2, ty - 1, cx2 + 1, ty + 9, TEXT_PRIMARY);
            }
        }
    }


    /**
     * Repositions the bulk buttons from the current selection count on every frame, and these
     * positions are what the footer click handler tests.
     */
    private void renderFooterBar(GuiGraphics graphics, int mx, int my) {
        int fy = height - FOOTER_H;
        graphics.fill(0, fy, width, height, BG_BAR);
        graphics.fill(0, fy, width, fy + 1, BORDER_IDLE); // top border

        int cx = width / 2;

        if (!selectedImages.isEmpty()) {
            // Show Delete + Favourite bulk action buttons
            String dLabel = "Delete (" + selectedImages.size() + ")";
            String fLabel = "★ Favourite";
            // Buttons are label width plus 10 pixels of padding per side; the pair with its
            // 12-pixel gap is centred, so delFooterX = width / 2 - (dw + 12 + fw) / 2.
            int dw = font.width(dLabel) + 20;
            int fw = font.width(fLabel) + 20;
            int totalW = dw + 12 + fw;
            delFooterX = cx - totalW / 2;
            delFooterY = fy + (FOOTER_H - 20) / 2; // vertically centred
            delFooterW = dw;
            favFooterX = delFooterX + dw + 12;
            favFooterY = delFooterY;
            favFooterW = fw;
            hoverDelFooter = isInBounds(mx, my, delFooterX, delFooterY, dw, 20);
            hoverFavFooter = isInBounds(mx, my, favFooterX, favFooterY, fw, 20);

            graphics.fill(delFooterX, delFooterY, delFooterX + dw, delFooterY + 20,
                    hoverDelFooter ? BG_BTN_HOVER : BG_BTN);
            drawBorder(graphics, delFooterX, delFooterY, dw, 20, hoverDelFooter ? ACCENT_RED : BORDER_IDLE);
            drawText(graphics, dLabel, delFooterX + (dw - font.width(dLabel)) / 2, delFooterY + 6, ACCENT_RED);
            drawBtn(graphics, favFooterX, favFooterY, fw, 20, fLabel, hoverFavFooter,
                    hoverFavFooter ? BORDER_HOVER : BORDER_IDLE);
        } else {
            // Default: screenshot count label centred in footer
            String count = filteredScreenshots.length + " screenshot" + (filteredScreenshots.length == 1 ? "" : "s");
            // Counts the filtered list, so it reports search results rather than the total on
            // disk; exactly one gives singular wording.
            drawText(graphics, count, cx - font.width(count) / 2, fy + (FOOTER_H - 8) / 2, TEXT_MUTED);
        }
    }


    /**
     * Advances the scroll animation once per frame, then draws every visible cell with its hover,
     * selection and favourite decorations inside a scissor between the header and footer.
     */
    private void renderGalleryGrid(GuiGraphics graphics, int mx, int my, float delta) {
        // ── SCROLL ANIMATION ─────────────────────────────────────────────────
        // Inertia physics: input adds velocity, velocity decays with friction
        scrollVelocity *= SCROLL_FRICTION;
        // Wheel velocity decays geometrically: 18 becomes 15.3 on the next frame, then about 13,
        // while its running sum moves the offset.
        currentScrollOffset += scrollVelocity;
        // Lerp toward target for smooth landing when scroll stops
        float lerpSpeed = 0.18f * Math.min(delta * 60f, 3f); // scaled by frame time, capped
        // Eases the remaining gap by 0.18 times delta * 60, with the product capped at 3, so at
        // most 54 percent of the distance is covered in one frame.
        currentScrollOffset += (targetScrollOffset - currentScrollOffset) * lerpSpeed;
        // Hard clamp — prevent overshooting bounds
        currentScrollOffset = Math.max(0, Math.min(maxScrollOffset, currentScrollOffset));

        // Runs every frame so rows newly scrolled into range start loading without waiting for a
        // filter change.
        scheduleViewportPriorityLoads();

        // Checked after the scroll update so an empty list still settles its offset; the
        // empty-state text replaces the whole grid.
        if (filteredScreenshots == null || filteredScreenshots.length == 0) {
            renderEmptyState(graphics);
            return;
        }

        int cellW = getThumbW();
        int cellH = getThumbH();
        int gap = getGap();

        int startX = getSidePad();

        int rowH = cellH + gap;
        int cols = getColumns();
        // Hover highlighting is suppressed while the gallery menu or the bulk-delete dialog is
        // open so cells under the overlay do not react.
        boolean menuOpen = contextMenuFile != null || bulkDeleteConfirmOpen;
        Set<String> favs = ScreenshotGalleryConfig.getInstance().favorites;

        // Clips drawing to the band between header and footer, so a partly visible row is cut at
        // the bar edges.
        graphics.enableScissor(0, HEADER_H, width, height - FOOTER_H);

        // Visits every filtered index and skips off-screen rows by their computed position, so the
        // cost grows with the list length even when few cells are visible.
        for (int i = 0; i < filteredScreenshots.length; i++) {
            File file = filteredScreenshots[i];
            int row = i / cols, col = i % cols;
            int imgX = startX + col * (cellW + gap);
            int imgY = GRID_TOP + row * rowH - (int) currentScrollOffset;

            // Skips a row only when it lies wholly above the grid top or wholly below the footer
            // margin; partially visible rows are drawn and trimmed by the scissor.
            if (imgY + cellH < GRID_TOP || imgY > height - GRID_BOTTOM_MARGIN) continue; // ← cull off-screen rows

            // Hover counts only when the pointer is inside the grid band, so a pointer over the
            // header does not light up a cell scrolled underneath it.
            boolean inGrid = my >= GRID_TOP && my < height - GRID_BOTTOM_MARGIN && !menuOpen;
            boolean hovered = inGrid && mx >= imgX && mx < imgX + cellW && my >= imgY && my < imgY + cellH;
            boolean focused = (i == focusedGridIndex);
            boolean selected = selectedImages.contains(file);

            // Animation update & values
            animationManager.update(file, hovered || focused, selected, delta);
            // hAnim is eased and sAnim spring-eased from the animation manager's state, which
            // update() above advanced with this frame's hover-or-focus and selection flags.
            float hAnim = animationManager.ease(animationManager.getHover(file));
            float sAnim = animationManager.easeSpring(animationManager.getSelection(file), 1.5f);
            AnimationManager.ShakeOffset shake = animationManager.getShakeOffset(file);

            // Draw thumbnail
            int sX = imgX + Math.round(shake.x), sY = imgY + Math.round(shake.y);
            // Selection outranks hover and focus in the border colour, so a selected cell stays
            // green while hovered.
            int borderCol = selected ? ACCENT_GREEN : (hovered || focused ? BORDER_ACTIVE : BORDER_IDLE);
            graphics.fill(sX - 1, sY - 1, sX + cellW + 1, sY + cellH + 1, borderCol);
            graphics.fill(sX, sY, sX + cellW, sY + cellH, BG_CARD);

            ResourceLocation tex = textureCache.get(file);
            // The texture is stretched to fill the cell at whatever the image's own aspect; cells
            // whose texture has not arrived show only the card colour.
            if (tex != null) graphics.blit(tex, sX, sY, 0, 0, cellW, cellH, cellW, cellH);

            // Hover overlay
            if (hAnim > 0f) {
                // Only drawn while the hover animation is above zero, so the overlay and its
                // labels fade out rather than vanishing.
                renderHoverOverlay(graphics, sX, sY, cellW, cellH, hAnim);
                renderThumbOverlayText(graphics, file, sX, sY, cellW, cellH, hAnim,
                        metadataCache.get(file));
            }

            // ✔ selection checkmark (top-left)
            // ★ favourite star badge (top-left, shifted right when selected)
            renderThumbUI(graphics, sX, sY, cellW, cellH, favs.contains(file.getName()), selected, sAnim);
        }

        graphics.disableScissor();
    }

    /**
     * Four stacked black bands over the bottom 44 pixels at most; at full hover their alphas are
     * 20, 70, 140 and 198, darkening toward the bottom where the name is drawn.
     */
    private void renderHoverOverlay(GuiGraphics graphics, int x, int y, int w, int h, float a) {
        int gradH = Math.min(h, 44);
        int gy = y + h - gradH;
        graphics.fill(x, gy, x + w, gy + gradH / 4, (Math.min(255, (int) (a * 20f))) << 24);
        graphics.fill(x, gy + gradH / 4, x + w, gy + gradH / 2, (Math.min(255, (int) (a * 70f))) << 24);
        graphics.fill(x, gy + gradH / 2, x + w, gy + 3 * gradH / 4, (Math.min(255, (int) (a * 140f))) << 24);
        graphics.fill(x, gy + 3 * gradH / 4, x + w, y + h, (Math.min(255, (int) (a * 198f))) << 24);
    }

    private void renderThumbOverlayText(GuiGraphics graphics, File file, int x, int y, int w, int h, float hAnim, ScreenshotMetadata meta) {
        int alpha = (int) (hAnim * 255);
        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata; // ← only show coords when enabled
        int ty = (meta != null && showMeta) ? y + h - 18 : y + h - 12;
        String name = file.getName();
        // Strips a trailing .png in any letter case before clipping, so the label shows only the
        // base name.
        if (name.toLowerCase().endsWith(".png")) name = name.substring(0, name.length() - 4);
        name = clipR(name, w - 8);
        drawText(graphics, name, x + 4, ty, (alpha << 24) | 0xCCCCCC);
        if (meta != null && showMeta) {
            // Coordinates are truncated toward zero by the int casts; the dimension is appended
            // with a dot separator only when non-empty.
            String pos = (int) meta.x + " " + (int) meta.y + " " + (int) meta.z;
            String dim = meta.shortDimension();
            String info = (dim != null && !dim.isEmpty()) ? pos + " · " + dim : pos;
            info = clipR(info, w - 8);
            drawText(graphics, info, x + 4, ty + 9, (alpha << 24) | 0x4ECF8A);
        }
    }

    /**
     * Draws the selection checkmark and the favourite star badge over a cell's top-left corner.
     */
    private void renderThumbUI(GuiGraphics graphics, int x, int y, int w, int h, boolean isFav, boolean selected, float sAnim) {
        if (sAnim > 0f) {
            // Checkmark opacity follows the spring-eased selection value up to 200 of 255, so it
            // fades in and out with selection.
            int a = (int) (sAnim * 200);
            graphics.fill(x + 2, y + 2, x + 14, y + 14, a << 24);
            drawText(graphics, "§f✔", x + 3, y + 3, (a << 24) | 0xFFFFFF);
        }
        if (isFav) {
            // Always top-left — checkmark shifts star right when selected
            int ox = selected ? 14 : 0;
            // When selected the star shifts 14 pixels right to sit beside the checkmark instead of
            // under it.
            graphics.fill(x + ox + 1, y + 1, x + ox + 13, y + 13, 0x88000000);
            drawText(graphics, "\u2605", x + ox + 2, y + 2, ACCENT_GOLD);
        }
    }

    /**
     * Centred in the grid band, with wording chosen by whether a search is active, so an empty
     * result reads differently from an empty folder.
     */
    private void renderEmptyState(GuiGraphics graphics) {
        int cx = width / 2;
        int cy = (GRID_TOP + height - GRID_BOTTOM_MARGIN) / 2 - 6;
        String l1 = searchQuery.isEmpty() ? "No screenshots yet" : "No results for \"" + searchQuery + "\"";
        String l2 = searchQuery.isEmpty() ? "Press F2 to take one" : "Try a different search";
        drawText(graphics, l1, cx - font.width(l1) / 2, cy, 0xFF888888);
        drawText(graphics, l2, cx - font.width(l2) / 2, cy + 14, TEXT_MUTED);
    }


    private void renderGalleryCtxMenu(GuiGraphics graphics, int mx, int my) {
        // A thin divider separates Delete from the other items.
        // The /tp item needs metadata and is greyed out when none exists.
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        // Favourite state and metadata presence are read fresh each frame, so the menu reflects
        // toggles made while it is open.
        boolean fav = cfg.favorites.contains(contextMenuFile.getName());
        boolean hasMeta = metadataCache.containsKey(contextMenuFile);

        String[] items = galleryCtxItems(fav);

        ctxW = ctxWidth(items);
        // Keeps the panel at least 4 pixels from each side edge and between the grid top and 4
        // pixels above the bottom, so a click near a corner still shows the whole menu.
        ctxX = clamp(contextMenuX, 4, width - ctxW - 4);
        ctxY = clamp(contextMenuY, GRID_TOP + 2, height - CTX_H - 4);
        // Stored for reference only; mouseClicked recomputes the hit itself from the stored panel
        // rectangle.
        contextMenuHoverIdx = hitCtx(mx, my, ctxX, ctxY, ctxW);

        // The greyed and red arrays are indexed by row: row 2, Copy /tp, greys out without
        // metadata, and row 4, Delete, is always red.
        renderCtxPanel(graphics, items, ctxX, ctxY, ctxW, contextMenuHoverIdx,
                new boolean[]{false, false, !hasMeta, false, false}, // ← index 2 (/tp) gated
                new boolean[]{false, false, false, false, true});
    }

    /**
     * Row order must match the case numbers in executeGalleryCtxItem, since clicks are dispatched
     * by row index alone.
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
     * Draws a fading overlay scrollbar along the grid's right edge; nothing is drawn when there is
     * nothing to scroll.
     */
    private void renderScrollbar(GuiGraphics graphics) {
        if (filteredScreenshots.length == 0 || maxScrollOffset <= 0) return;

        // Fade in when scrolling, fade out after SCROLLBAR_FADE_MS of inactivity
        long elapsed = System.currentTimeMillis() - lastScrollTime;
        // The bar aims for full opacity within 1500 ms of the last wheel or track click and for
        // zero afterwards, closing 12 percent of the gap each frame.
        float tgt = elapsed < SCROLLBAR_FADE_MS ? 1f : 0f;
        scrollbarAlpha += (tgt - scrollbarAlpha) * 0.12f;
        // Snaps to zero and skips drawing once almost faded, so the easing does not keep drawing
        // an invisible bar.
        if (scrollbarAlpha < 0.02f) {
            scrollbarAlpha = 0f;
            return;
        }

        int trackX = width - SCROLLBAR_WIDTH - 3;
        int trackT = GRID_TOP + 4;
        int trackB = height - GRID_BOTTOM_MARGIN - 4;
        int trackH = trackB - trackT;

        // Very faint track
        graphics.fill(trackX, trackT, trackX + SCROLLBAR_WIDTH, trackB,
                ((int) (scrollbarAlpha * 30)) << 24 | 0xFFFFFF);

        // Handle size and position
        float contentH = maxScrollOffset + (height - GRID_TOP - GRID_BOTTOM_MARGIN);
        // Handle length is the visible fraction of the content: with a 152-pixel view and
        // maxScrollOffset 96, content is 248 and the ratio 0.61, so a 144-pixel track gets an
        // 88-pixel handle.
        float viewRatio = (height - GRID_TOP - GRID_BOTTOM_MARGIN) / contentH;
        // Never shorter than 16 pixels, so very long lists keep a grabbable-looking handle.
        int thumbH = Math.max(16, (int) (trackH * viewRatio));
        float ratio = maxScrollOffset > 0 ? currentScrollOffset / maxScrollOffset : 0f;
        // Maps the scroll fraction onto the track length left over after the handle, so at maximum
        // offset the handle's bottom meets the track's bottom.
        int thumbY = trackT + (int) (ratio * (trackH - thumbH));

        int ta = Math.min(255, (int) (scrollbarAlpha * 200));
        // Main handle — green
        graphics.fill(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbH,
                (ta << 24) | 0x4ECF8A);
        // Bright left edge
        graphics.fill(trackX, thumbY, trackX + 1, thumbY + thumbH,
                (ta << 24) | 0xAAFFFF);
    }


    /**
     * Lays out the viewer from top bar down to footer and then overlays the menu and modals, which
     * take input ahead of the viewer controls.
     */
    private void renderFullscreenMode(GuiGraphics graphics, int mx, int my, float delta) {
        renderViewerTopBar(graphics, mx, my);   // solid top bar
        renderViewerImage(graphics, mx, my);     // pillar-boxed image
        if (ScreenshotGalleryConfig.getInstance().showMetadata) {
            renderViewerInfoBar(graphics, mx, my); // solid metadata bar
        } else {
            // With the info bar hidden its per-frame reset never runs, so the seed rectangle is
            // cleared here to keep a hidden label from taking clicks.
            seedLabelX2 = seedLabelY2 = seedLabelX1 = seedLabelY1 = -1; // ← clear so click can't fire
            seedValue = 0L;
        }
        renderViewerFooterBar(graphics, mx, my); // solid bottom bar
        if (viewerCtxOpen) renderViewerCtxMenu(graphics, mx, my);
        if (deleteConfirmOpen) renderDeleteModal(graphics, mx, my);
        if (isRenaming) renderRenameModal(graphics, mx, my);
    }

    private void renderViewerTopBar(GuiGraphics graphics, int mx, int my) {
        graphics.fill(0, 0, width, VIEWER_TOP_H, BG_BAR);
        graphics.fill(0, VIEWER_TOP_H - 1, width, VIEWER_TOP_H, BORDER_VIEWER);

        // ── Metadata toggle (left) ────────────────────────────────────────────
        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        // The section-sign codes colour the label green or grey; font.width ignores them, so the
        // button width fits the visible text.
        String toggleText = showMeta ? "§a● Metadata: ON" : "§7○ Metadata: OFF";
        viewerMetaToggleW = font.width(toggleText) + 12;
        viewerMetaToggleH = 18;
        viewerMetaToggleX = 8;
        viewerMetaToggleY = (VIEWER_TOP_H - viewerMetaToggleH) / 2;
        hoverViewerMetaToggle = isInBounds(mx, my, viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH);
        drawBtn(graphics, viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH,
                toggleText, hoverViewerMetaToggle, hoverViewerMetaToggle ? BORDER_HOVER : BORDER_IDLE);

        // ── Filename (centred, clipped) ───────────────────────────────────────
        String fname = selectedImage != null ? selectedImage.getName() : "";
        fname = clipR(fname, width - 240);
        int fw = font.width(fname);
        drawText(graphics, fname, (width - fw) / 2, (VIEWER_TOP_H - 8) / 2, TEXT_PRIMARY);

        // ── Counter (N / total) ───────────────────────────────────────────────
        String ctr = (selectedImageIndex + 1) + " / " + filteredScreenshots.length;
        // The counter is the position among filtered files, so it reads 3 / 5 when a search leaves
        // five matches.
        int cw = font.width(ctr);
        drawText(graphics, ctr, width - 14 - cw, (VIEWER_TOP_H - 8) / 2, TEXT_MUTED);
    }


    /**
     * Fits the image into the space between the top bar and the info bar, or the footer when
     * metadata is hidden, keeping its aspect ratio and leaving room for the arrows.
     */
    private void renderViewerImage(GuiGraphics graphics, int mx, int my) {
        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        int infoH = showMeta ? VIEWER_INFO_H : 0;

        // Compute the image display area in the space between top bar and info bar
        //   top bar bottom  = VIEWER_TOP_H
        //   info bar top    = height - VIEWER_INFO_H - VIEWER_FOOTER_H
        int areaY1 = VIEWER_TOP_H;
        // The info bar's height is reclaimed when metadata is hidden, letting the image grow by 40
        // pixels.
        int areaY2 = height - infoH - VIEWER_FOOTER_H;
        int areaH = areaY2 - areaY1;

        // Available pixel width for the image (leave room for ‹ › arrows)
        int availW = width - 100;
        // Example at 854 by 480 with metadata on: areaY2 = 480 - 40 - 36 = 404, areaH = 378,
        // availW = 754 and availH = 366.
        int availH = areaH - 12; // 6 px breathing room top and bottom

        // Maintain aspect ratio (assume 16:9 for screenshots; safe for pillar-boxing)
        float aspect = 16f / 9f;
        // The real ratio is known only after getOrLoadTexture has stored the image size; until
        // then a 16:9 frame is used.
        if (selectedImage != null && imageWidthCache.containsKey(selectedImage) && imageHeightCache.containsKey(selectedImage))
            aspect = (float) imageWidthCache.get(selectedImage) / imageHeightCache.get(selectedImage);

        int imgH, imgW;
        // Wider space than the image fits by height: 754 / 366 is about 2.06, above 1.78, so imgH
        // = 366 and imgW = round(366 * 1.78) = 651, centred at x = 101.
        if ((float) availW / availH > aspect) {
            imgH = availH;
            imgW = Math.round(imgH * aspect);
        } else {
            imgW = availW;
            imgH = Math.round(imgW / aspect);
        }

        int imgX = (width - imgW) / 2;
        int imgY = areaY1 + (areaH - imgH) / 2;

        // Thin border around image (modern look)
        graphics.fill(imgX - 1, imgY - 1, imgX + imgW + 1, imgY + imgH + 1, 0xFF222222);

        if (selectedImageId != null) {
            graphics.blit(selectedImageId, imgX, imgY, 0, 0, imgW, imgH, imgW, imgH);
        } else {
            graphics.fill(imgX, imgY, imgX + imgW, imgY + imgH, BG_CARD);
            String ldg = "Loading...";
            drawText(graphics, ldg, imgX + (imgW - font.width(ldg)) / 2, imgY + imgH / 2 - 4, TEXT_MUTED);
        }

        // Navigation arrows — centred vertically in the image area
        int arrowCY = areaY1 + areaH / 2;
        // 36-pixel arrow squares 12 pixels from each side, vertically centred on the image area;
        // these positions feed the click handler.
        leftArrowX = 12;
        leftArrowY = arrowCY - 18;
        rightArrowX = width - 48;
        rightArrowY = arrowCY - 18;
        hoverLeftArrow = isInBounds(mx, my, leftArrowX, leftArrowY, 36, 36);
        hoverRightArrow = isInBounds(mx, my, rightArrowX, rightArrowY, 36, 36);
        renderNavArrow(graphics, leftArrowX, leftArrowY, "‹", hoverLeftArrow);
        renderNavArrow(graphics, rightArrowX, rightArrowY, "›", hoverRightArrow);

    }

    /**
     * Draws one 36-pixel arrow button with its glyph centred.
     */
    private void renderNavArrow(GuiGraphics graphics, int x, int y, String ch, boolean hov) {
        graphics.fill(x, y, x + 36, y + 36, hov ? BG_BTN_HOVER : BG_BTN);
        drawBorder(graphics, x, y, 36, 36, hov ? BORDER_HOVER : 0xFF333333);
        int tx = x + (36 - font.width(ch)) / 2;
        int ty = y + (36 - 8) / 2;
        drawText(graphics, ch, tx, ty, hov ? TEXT_PRIMARY : 0xFFAAAAAA);
    }


    /**
     * Draws coordinates, rotation, a dimension, biome and world pill, and the clickable seed for
     * the open image, using cached metadata.
     */
    private void renderViewerInfoBar(GuiGraphics graphics, int mx, int my) {
        int iy = height - VIEWER_INFO_H - VIEWER_FOOTER_H;
        graphics.fill(0, iy, width, iy + VIEWER_INFO_H, BG_SCREEN);
        graphics.fill(0, iy, width, iy + 1, BORDER_VIEWER);
        // Reset every frame so only a seed drawn on this frame can be clicked; without metadata or
        // a seed the label stays unclickable.
        seedLabelY2 = seedLabelX2 = seedLabelY1 = seedLabelX1 = -1; // ← clear each frame
        seedValue = 0L;

        ScreenshotMetadata m = selectedImage != null ? metadataCache.get(selectedImage) : null;
        if (m == null) return;

        int pad = 14;
        int row1Y = iy + 8;                        // first row  (coords)
        int row2Y = iy + (VIEWER_INFO_H / 2 + 2);  // second row (seed)

        // ── Row 1: coordinates + yaw/pitch ───────────────────────────────────
        String coords = String.format(Locale.ROOT, "X: %.2f  Y: %.2f  Z: %.2f", m.x, m.y, m.z);
        // Rotation is appended only when yaw or pitch is non-zero.
        if (m.yaw != 0 || m.pitch != 0)
            coords += String.format("  ·  Yaw %.1f°  Pitch %.1f°", m.yaw, m.pitch);
        drawText(graphics, coords, pad, row1Y, ACCENT_GREEN);

        // ── Row 1: dimension · biome · world  (right side) ───────────────────
        String dim = m.shortDimension() != null ? m.shortDimension() : "";
        String biome = m.shortBiome() != null ? m.shortBiome() : "";
        String world = m.worldName != null ? m.worldName : "";
        // Joins the non-empty parts with dot separators; the pill is skipped when all three are
        // empty.
        String pill = dim + (biome.isEmpty() ? "" : " · " + biome) + (world.isEmpty() ? "" : " · " + world);
        if (!pill.isEmpty()) {
            int pw = font.width(pill) + 16;
            int ph = 16;
            int px = width - pad - pw;
            // Centres the 16-pixel pill in the top half of the bar: (40 / 2 - 16) / 2 = 2, and it
            // is never placed higher than 2 pixels below the bar's top.
            int py = iy + (VIEWER_INFO_H / 2 - ph) / 2;
            if (py < iy + 2) py = iy + 2;
            graphics.fill(px, py, px + pw, py + ph, BG_CARD);
            drawBorder(graphics, px, py, pw, ph, BORDER_IDLE);
            drawText(graphics, pill, px + 8, py + (ph - 8) / 2, TEXT_PRIMARY);
        }

        // ── Row 2: seed ───────────────────────────────────────────────────────
        if (m.seed != 0) {
            // A zero seed is treated as absent and neither drawn nor made clickable.
            String seedStr = "Seed: " + m.seed;
            int sw = font.width(seedStr);
            boolean seedHov = isInBounds(mx, my, pad - 2, row2Y - 2, sw + 4, 12);
            graphics.fill(pad - 3, row2Y - 2, pad + sw + 3, row2Y + 10,
                    seedHov ? 0x33226622 : 0x22002200);
            drawText(graphics, seedStr, pad, row2Y, seedHov ? 0xFF88FF88 : 0xFF55AA55);
            // The stored rectangle is the highlighted box, 3 pixels wider than the text on each
            // side, which mouseClicked tests with seedValue.
            seedLabelX1 = pad - 3;
            seedLabelY1 = row2Y - 2;
            seedLabelX2 = pad + sw + 3;
            seedLabelY2 = row2Y + 10;
            seedValue = m.seed;
        }
    }


    /**
     * Single centred button whose rectangle closes the viewer when clicked.
     */
    private void renderViewerFooterBar(GuiGraphics graphics, int mx, int my) {
        int fy = height - VIEWER_FOOTER_H;
        graphics.fill(0, fy, width, height, BG_BAR);
        graphics.fill(0, fy, width, fy + 1, 0xFF222222);

        String lbl = "← Back to Gallery";
        backFooterW = font.width(lbl) + 20;
        backFooterH = 20;
        backFooterX = (width - backFooterW) / 2;
        backFooterY = fy + (VIEWER_FOOTER_H - backFooterH) / 2;

        hoverBackFooter = isInBounds(mx, my, backFooterX, backFooterY, backFooterW, backFooterH);
        drawBtn(graphics, backFooterX, backFooterY, backFooterW, backFooterH, lbl, hoverBackFooter,
                hoverBackFooter ? BORDER_HOVER : BORDER_IDLE);
    }


    private void renderViewerCtxMenu(GuiGraphics graphics, int mx, int my) {
        // A thin divider separates Delete from the other items.
        // Copy /tp needs metadata and is greyed out when none exists.
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        // Null checks let the menu render safely even if the viewer is closed while the menu flag
        // is still set.
        boolean fav = selectedImage != null && cfg.favorites.contains(selectedImage.getName());
        boolean hasMeta = selectedImage != null && metadataCache.containsKey(selectedImage);

        String[] items = viewerCtxItems(fav);

        viewerCtxPanelW = ctxWidth(items);
        viewerCtxPanelX = clamp(viewerCtxX, 4, width - viewerCtxPanelW - 4);
        // Same clamping as the gallery menu, except that the top limit is the viewer's shorter top
        // bar.
        viewerCtxPanelY = clamp(viewerCtxY, VIEWER_TOP_H + 2, height - CTX_H - 4);
        viewerCtxHoverIdx = hitCtx(mx, my, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW);

        // 5 items: index 1 (copy /tp) gated; others always enabled
        renderCtxPanel(graphics, items, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW, viewerCtxHoverIdx,
                new boolean[]{false, !hasMeta, false, false, false},
                new boolean[]{false, false, false, false, true});
    }

    /**
     * Row order must match the case numbers in executeViewerCtxItem.
     */
    private String[] viewerCtxItems(boolean fav) {
        return new String[]{
                "⎘ Copy Image",    // 0
                "⎘ Copy /tp",      // 1 ← gated
                "✏ Rename",         // 2
                fav ? "★ Remove Favourite" : "★ Favourite", // 3
                "Delete"           // 4
        };
    }


    /**
     * Widest label plus 10 pixels of padding on each side and 4 more, so every row's text fits the
     * shared panel width.
     */
    private int ctxWidth(String[] items) {
        int mx = 0;
        for (String s : items) mx = Math.max(mx, font.width(s));
        return mx + CTX_ITEM_PH * 2 + 4;
    }

    /**
     * Walks the rows with the same offsets renderCtxPanel draws: with the panel at y = 100, rows 0
     * to 3 cover 102 to 181, the divider 182 to 190, and row 4 covers 191 to 210. Points on the
     * divider or padding return -1, so such a click just closes the menu.
     */
    private int hitCtx(int mx, int my, int x, int y, int w) {
        // Greyed rows still report a hit here; the handlers skip the /tp copy themselves when
        // metadata is missing.
        if (!isInBounds(mx, my, x, y, w, CTX_H)) return -1;
        int iy = y + 2;
        for (int i = 0; i < 5; i++) {
            if (i == 4) {
                iy += CTX_DIV_H;
            }                   // skip divider gap before Delete
            if (my >= iy && my < iy + CTX_ITEM_H) return i;
            iy += CTX_ITEM_H;
        }
        return -1;
    }

    /**
     * Draws a 2-pixel drop shadow, the panel and exactly five rows with a divider before the last,
     * so any change in the row count or spacing must be mirrored in hitCtx and CTX_H.
     */
    private void renderCtxPanel(GuiGraphics graphics, String[] items5, int x, int y, int w, int hovIdx, boolean[] grayed, boolean[] red) {
        graphics.fill(x + 2, y + 2, x + w + 2, y + CTX_H + 2, 0x55000000);
        graphics.fill(x, y, x + w, y + CTX_H, CTX_BG);
        drawBorder(graphics, x, y, w, CTX_H, CTX_BORDER);

        int iy = y + 2;
        for (int i = 0; i < 5; i++) {
            if (i == 4) {                                          // divider before Delete
                graphics.fill(x + 4, iy + CTX_DIV_H / 2, x + w - 4, iy + CTX_DIV_H / 2 + 1, CTX_BORDER);
                iy += CTX_DIV_H;
            }
            boolean isGrayed = grayed != null && grayed[i];
            boolean isRed = red != null && red[i];
            // A greyed row never shows the hover band, signalling that clicking it does nothing.
            boolean isHov = (hovIdx == i) && !isGrayed; // greyed items never highlight

            if (isHov) graphics.fill(x, iy, x + w, iy + CTX_ITEM_H, BG_BTN_HOVER);

            int col = isRed ? ACCENT_RED : (isGrayed ? TEXT_MUTED : TEXT_PRIMARY);
            drawText(graphics, items5[i], x + CTX_ITEM_PH, iy + (CTX_ITEM_H - 8) / 2, col);
            iy += CTX_ITEM_H;
        }
    }


    private void renderRenameModal(GuiGraphics graphics, int mx, int my) {
        graphics.fill(0, 0, width, height, 0xBB000000);
        // The modal is centred; its saved button rectangles are what mouseClicked tests while
        // renaming.
        int dx = (width - RENAME_MODAL_W) / 2, dy = (height - RENAME_MODAL_H) / 2;
        graphics.fill(dx, dy, dx + RENAME_MODAL_W, dy + RENAME_MODAL_H, 0xFF1A1A1E);
        drawBorder(graphics, dx, dy, RENAME_MODAL_W, RENAME_MODAL_H, CTX_BORDER);

        String title = "✏ Rename Screenshot";
        drawText(graphics, title, dx + (RENAME_MODAL_W - font.width(title)) / 2, dy + 10, TEXT_PRIMARY);

        int fx = dx + 15, fy = dy + 32, fh = 20;
        renderRenameField(graphics, fx, fy, RENAME_FIELD_W, fh);

        String saveLbl = "✔ Save", canLbl = "✖ Cancel";
        int bw = 70, gap = 10;
        // The two 70-pixel buttons straddle the centre with a 10-pixel gap: Save at dx + 75 and
        // Cancel at dx + 155.
        int bx1 = dx + RENAME_MODAL_W / 2 - bw - gap / 2; // centre the two buttons
        int bx2 = bx1 + bw + gap;
        int by = fy + fh + 10;
        boolean hSave = isInBounds(mx, my, bx1, by, bw, MODAL_BTN_H);
        graphics.fill(bx1, by, bx1 + bw, by + MODAL_BTN_H, hSave ? BG_BTN_HOVER : BG_BTN);
        drawBorder(graphics, bx1, by, bw, MODAL_BTN_H, hSave ? ACCENT_GREEN : BORDER_IDLE);
        drawText(graphics, saveLbl, bx1 + (bw - font.width(saveLbl)) / 2, by + 6, TEXT_PRIMARY);
        boolean hCanc = isInBounds(mx, my, bx2, by, bw, MODAL_BTN_H);
        drawBtn(graphics, bx2, by, bw, MODAL_BTN_H, canLbl, hCanc, hCanc ? BORDER_HOVER : BORDER_IDLE);

        String hint = "Enter to save  •  Esc to cancel";
        drawText(graphics, hint, dx + (RENAME_MODAL_W - font.width(hint)) / 2, dy + RENAME_MODAL_H - 14, TEXT_MUTED);

        renameConfBtnX = bx1;
        renameConfBtnY = by;
        renameConfBtnW = bw;
        renameCancBtnX = bx2;
        renameCancBtnY = by;
        renameCancBtnW = bw;
    }

    /**
     * Scrolls the text horizontally so the caret stays in view, then draws the visible slice, the
     * select-all highlight and the caret.
     */
    private void renderRenameField(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, BG_SEARCH);
        drawBorder(graphics, x, y, w, h, BORDER_ACTIVE);   // focused-style border (always on)

        // Text may use the field width minus 6 pixels of padding per side; a 270-pixel field
        // allows 258.
        int maxW = w - 12;
        String full = renameBuffer.toString();
        String preCursor = full.substring(0, Math.min(renameCursor, full.length()));
        int cursorPx = font.width(preCursor);

        // Auto-scroll so the cursor is always visible
        if (cursorPx - renameScrollOff > maxW - 4) renameScrollOff = cursorPx - maxW + 4;
        // Caret beyond the right edge scrolls so it sits 4 pixels inside: at 300 pixels into the
        // text with maxW 258 the offset becomes 46. Moving the caret left of the offset scrolls
        // back to it.
        if (cursorPx < renameScrollOff) renameScrollOff = Math.max(0, cursorPx);

        // Find the first visible character by measuring character widths from the left
        int skip = 0, skipped = 0;
        // Skips whole characters until their summed widths reach the scroll offset, since text can
        // only be cut at character boundaries.
        while (skip < full.length() && skipped < renameScrollOff) {
            skipped += font.width(String.valueOf(full.charAt(skip)));
            skip++;
        }
        String visible = clipR(full.substring(skip), maxW);

        int tx = x + 6;
        int ty = y + (h - 8) / 2;

        // The highlight covers only the visible slice, not the full name, and is drawn before the
        // text so the text stays readable on top.
        if (renameAllSelected && !full.isEmpty()) {
            int selW = Math.min(font.width(visible), maxW);
            graphics.fill(tx - 1, ty - 1, tx + selW + 1, ty + 9, 0x554488FF);
        }

        drawText(graphics, visible, tx, ty, TEXT_PRIMARY);

        // Blinking caret
        if ((System.currentTimeMillis() / 500) % 2 == 0) {
            // Caret x is its pixel position minus the scroll, clamped inside the field so
            // character-boundary rounding cannot push it outside.
            int cx2 = tx + (cursorPx - renameScrollOff);
            cx2 = Math.max(tx, Math.min(cx2, x + w - 6));
            graphics.fill(cx2, ty - 1, cx2 + 1, ty + 9, TEXT_PRIMARY);
        }
    }


    /**
     * Shared by single and bulk deletion; the title switches on bulkDeleteConfirmOpen and shows
     * the selection count.
     */
    private void renderDeleteModal(GuiGraphics graphics, int mx, int my) {
        graphics.fill(0, 0, width, height, 0xBB000000);
        int mw = 280, mh = 100;
        int dx = (width - mw) / 2, dy = (height - mh) / 2;
        graphics.fill(dx, dy, dx + mw, dy + mh, 0xFF1A1A1E);
        drawBorder(graphics, dx, dy, mw, mh, CTX_BORDER);

        String title = bulkDeleteConfirmOpen ? "Delete " + selectedImages.size() + " screenshots?" : "Delete screenshot?";
        drawText(graphics, title, dx + (mw - font.width(title)) / 2, dy + 12, TEXT_PRIMARY);
        String sub = "This cannot be undone.";
        drawText(graphics, sub, dx + (mw - font.width(sub)) / 2, dy + 26, TEXT_MUTED);

        int bw = 80, gap = 12;
        // Two 80-pixel buttons 12 pixels apart around the centre: Cancel at dx + 54 on the left
        // and Delete at dx + 146 on the right.
        delCancBtnX = dx + mw / 2 - bw - gap / 2;
        delCancBtnY = dy + 60;
        delCancBtnW = bw;
        delConfBtnX = delCancBtnX + bw + gap;
        delConfBtnY = dy + 60;
        delConfBtnW = bw;

        hoverDelCanc = isInBounds(mx, my, delCancBtnX, delCancBtnY, bw, MODAL_BTN_H);
        hoverDelConf = isInBounds(mx, my, delConfBtnX, delConfBtnY, bw, MODAL_BTN_H);

        drawBtn(graphics, delCancBtnX, delCancBtnY, bw, MODAL_BTN_H, "✖ Cancel", hoverDelCanc, hoverDelCanc ? BORDER_HOVER : BORDER_IDLE);

        graphics.fill(delConfBtnX, delConfBtnY, delConfBtnX + bw, delConfBtnY + MODAL_BTN_H, hoverDelConf ? BG_BTN_HOVER : BG_BTN);
        drawBorder(graphics, delConfBtnX, delConfBtnY, bw, MODAL_BTN_H, hoverDelConf ? ACCENT_RED : BORDER_IDLE);
        String delLbl = "✔ Delete";
        drawText(graphics, delLbl, delConfBtnX + (bw - font.width(delLbl)) / 2, delConfBtnY + 6, ACCENT_RED);
    }

    /**
     * Fades the current toast in over 200 ms, holds it, and fades it out over the last 500 ms of
     * its 3000 ms lifetime.
     */
    private void renderNotification(GuiGraphics graphics, float delta) {
        if (notificationText == null) return;
        long elapsed = System.currentTimeMillis() - notificationTime;
        if (elapsed >= NOTIFICATION_VISIBLE_MS) {
            notificationText = null;
            return;
        }

        // Quick fade-in, full hold, fade-out
        float alpha;
        // At 100 ms alpha is 0.5; at 2750 ms it is 1 - 250 / 500 = 0.5 on the way out.
        if (elapsed < 200) alpha = elapsed / 200f;
        else if (elapsed > NOTIFICATION_VISIBLE_MS - 500) alpha = 1f - (elapsed - (NOTIFICATION_VISIBLE_MS - 500)) / 500f;
        else alpha = 1f;

        int a = (int) (alpha * 255);
        String text = notificationText.getString();
        int tw = font.width(text);
        int cx = width / 2;
        // Show just above the footer bar
        int ny = selectedImage != null ? height - VIEWER_FOOTER_H - 24 : height - FOOTER_H - 24;
        // Background opacity peaks at 200 of 255 while the text peaks at full opacity, and the box
        // extends 10 pixels beyond the text on each side.
        graphics.fill(cx - tw / 2 - 10, ny - 4, cx + tw / 2 + 10, ny + 14, ((int) (alpha * 200)) << 24 | 0x101010);
        drawText(graphics, text, cx - tw / 2, ny, (a << 24) | 0xDDDDDD);
    }


    /**
     * Fills, outlines and centres a label; callers choose the border colour to show hover or
     * active state.
     */
    private void drawBtn(GuiGraphics graphics, int x, int y, int w, int h, String label, boolean hov, int border) {
        graphics.fill(x, y, x + w, y + h, hov ? BG_BTN_HOVER : BG_BTN);
        drawBorder(graphics, x, y, w, h, border);
        drawText(graphics, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, TEXT_PRIMARY);
    }

    /**
     * Draws a 1-pixel outline inside the given rectangle, so it overlaps the rectangle's outer
     * pixels rather than enlarging it.
     */
    private void drawBorder(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Left and top edges are inclusive, right and bottom exclusive, so two adjacent rectangles
     * never both claim a pixel.
     */
    private boolean isInBounds(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }


    /**
     * Assumes lo is not above hi; when a panel is wider than the screen, Math.max makes the lower
     * bound win.
     */
    private int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Removes one character at a time until the text plus a two-dot suffix fits, keeping at least
     * one character, so on very small widths the result can still be wider than maxW.
     */
    private String clipR(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        while (s.length() > 1 && font.width(s + "..") > maxW) s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    /**
     * Both overloads draw without a drop shadow; the colour's top byte is the alpha used by the
     * fading overlays.
     */
    private void drawText(GuiGraphics g, String text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    private void drawText(GuiGraphics g, Component text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    // Find the LONGEST suffix that fits — shows the END of the string when clipped.
    // Used only by the search bar so the caret is always visible.
    private String clipL(String s, int maxW) {
        // Binary search for the smallest start index whose suffix fits, relying on a suffix's
        // width shrinking as its start moves right.
        if (font.width(s) <= maxW) return s;
        // ans begins at the last character, so an overlong string still shows at least its final
        // character.
        int low = 0, high = s.length() - 1, ans = s.length() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (font.width(s.substring(mid)) <= maxW) {
                ans = mid;
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return s.substring(ans);
    }

    // Input Handling


    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel scrolling acts only in gallery mode with no menu or bulk-delete dialog open; other
        // cases go to the framework.
        if (selectedImage == null && contextMenuFile == null && !bulkDeleteConfirmOpen) {
            // Inertia: tick-scroll adds impulse to velocity; physics in render() does the rest
            scrollVelocity -= (float) scrollY * SCROLL_IMPULSE * 0.4f;
            // One notch down adds 18 to the velocity (45 * 0.4), and the target is projected 8
            // frames ahead: from offset 100 with velocity 18 the target becomes 244, clamped to
            // maxScrollOffset.
            targetScrollOffset = Math.max(0, Math.min(maxScrollOffset, currentScrollOffset + scrollVelocity * 8f));
            lastScrollTime = System.currentTimeMillis();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Checks layers from top to bottom: delete modal, rename modal, gallery menu, viewer menu,
     * viewer controls, header, footer, scrollbar, then thumbnails. The first matching layer
     * consumes the click.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        boolean isLeft = (button == 0), isRight = (button == 1);

        // Delete confirmation modal — blocks all other clicks
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) {
            // Only the two buttons react to the left button; every other click is swallowed so
            // nothing beneath fires while confirming.
            if (isLeft) {
                if (isInBounds(mx, my, delConfBtnX, delConfBtnY, delConfBtnW, MODAL_BTN_H)) executeDelete();
                if (isInBounds(mx, my, delCancBtnX, delCancBtnY, delCancBtnW, MODAL_BTN_H)) cancelDelete();
            }
            return true;
        }


        if (isRenaming) {
            // Recomputed here rather than saved by renderRenameModal; it must match that method's
            // centring for the outside-click test.
            int dx = (width - RENAME_MODAL_W) / 2, dy = (height - RENAME_MODAL_H) / 2;
            if (isLeft) {
                if (isInBounds(mx, my, renameConfBtnX, renameConfBtnY, renameConfBtnW, MODAL_BTN_H)) {
                    finishRenaming();
                    return true;
                }
                if (isInBounds(mx, my, renameCancBtnX, renameCancBtnY, renameCancBtnW, MODAL_BTN_H)) {
                    cancelRenaming();
                    return true;
                }
                // A left click outside the dialog cancels the rename; clicks inside it that miss
                // both buttons do nothing.
                if (!isInBounds(mx, my, dx, dy, RENAME_MODAL_W, RENAME_MODAL_H)) {
                    cancelRenaming();
                    return true;
                }
            }
            return true;
        }


        // Any click closes the gallery menu, running the item first when the pointer is on an
        // enabled row; the button pressed is not checked.
        if (contextMenuFile != null) {
            int hit = hitCtx((int) mx, (int) my, ctxX, ctxY, ctxW);
            if (hit >= 0) executeGalleryCtxItem(contextMenuFile, hit);
            contextMenuFile = null;
            return true;
        }

        // Same close-after-click rule for the viewer menu, so a second right-click simply
        // dismisses it.
        if (viewerCtxOpen) {
            int hit = hitCtx((int) mx, (int) my, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW);
            if (hit >= 0) executeViewerCtxItem(hit);
            viewerCtxOpen = false;
            return true;
        }


        if (selectedImage != null) {
            // Metadata toggle
            if (isLeft && isInBounds(mx, my, viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH)) {
                // The toggle is saved to the config at once, and both the grid overlay and the
                // viewer layout read it on their next frame.
                ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
                cfg.showMetadata = !cfg.showMetadata;
                cfg.save();
                return true;
            }
            // Nav arrows
            if (isLeft && isInBounds(mx, my, leftArrowX, leftArrowY, 36, 36)) {
                navigateImage(-1);
                return true;
            }
            if (isLeft && isInBounds(mx, my, rightArrowX, rightArrowY, 36, 36)) {
                navigateImage(1);
                return true;
            }
            // Back footer
            if (isLeft && isInBounds(mx, my, backFooterX, backFooterY, backFooterW, backFooterH)) {
                closeFullscreen();
                return true;
            }
            // Seed copy
            if (isLeft && seedLabelX1 >= 0 && isInBounds(mx, my, seedLabelX1, seedLabelY1, seedLabelX2 - seedLabelX1, seedLabelY2 - seedLabelY1) && seedValue != 0L) {
                // Guarded by seedLabelX1 and seedValue, both reset each frame, so only a seed
                // drawn on the last frame can be copied.
                minecraft.keyboardHandler.setClipboard(String.valueOf(seedValue));
                showNotification("§f✔ Seed copied: " + seedValue);
                return true;
            }

            // A right-click anywhere else in the viewer opens its menu at the pointer; clamping
            // happens when the menu renders.
            if (isRight) {
                viewerCtxOpen = true;
                viewerCtxX = (int) mx;
                viewerCtxY = (int) my;
                return true;
            }
            return super.mouseClicked(mx, my, button);
        }



        // === HEADER BUTTONS ===
        if (my < HEADER_H) {
            // Clicks anywhere in the header band are consumed so they never reach a thumbnail
            // scrolled behind it.
            if (isLeft) {
                if (isInBounds(mx, my, folderBtnX, folderBtnY, folderBtnW, 20)) {
                    openFileInDesktop(ScreenshotGalleryConfig.getInstance().getScreenshotDirectory(minecraft.gameDirectory));
                    return true;
                }
                if (isInBounds(mx, my, selectBtnX, selectBtnY, selectBtnW, 20)) {
                    selectMode = !selectMode;
                    if (!selectMode) selectedImages.clear();
                    return true;
                }
                if (isInBounds(mx, my, sortBtnX, sortBtnY, sortBtnW, 20)) {
                    // Advances to the next mode, wrapping after the last, and rescans since
                    // sorting happens only inside loadScreenshots.
                    sortMode = SortMode.values()[(sortMode.ordinal() + 1) % SortMode.values().length];
                    loadScreenshots();
                    return true;
                }
                // Search field click → focus it
                if (isInBounds(mx, my, searchFldX, searchFldY, searchFldW, 20)) {
                    searchFocused = true;
                    return true;
                }
                // A left click elsewhere in the header drops search focus.
                searchFocused = false;
            }
            return true;
        }

        // === FOOTER BULK ACTIONS (DELETE & FAVOURITE) ===
        if (my >= height - FOOTER_H) {
            // The bulk rectangles are hit-tested only while a selection exists, matching when the
            // footer draws them; all footer clicks are consumed.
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

        // Any click reaching the grid area drops search focus, so typing goes back to the grid's
        // key handling.
        searchFocused = false;

        // === SCROLLBAR CLICK → JUMP TO POSITION ===
        if (isLeft && maxScrollOffset > 0) {
            int trackX = width - SCROLLBAR_WIDTH - 3;
            // Must match the track geometry in renderScrollbar, or clicks would land off the drawn
            // bar.
            int trackT = GRID_TOP + 4, trackB = height - GRID_BOTTOM_MARGIN - 4; // ← the track renderScrollbar draws
            // The hot zone reaches 6 pixels left of the 3-pixel track and extends to the screen
            // edge, so the thin bar is easier to hit.
            if (mx >= trackX - 6 && mx <= width && my >= trackT && my <= trackB) {
                // Linear mapping along the track: with the track at 50 to 194 and maxScrollOffset
                // 96, a click at y = 122 gives ratio 0.5 and target 48.
                float clickRatio = (float) (my - trackT) / (trackB - trackT);
                targetScrollOffset = clickRatio * maxScrollOffset;
                lastScrollTime = System.currentTimeMillis();
                return true;
            }
        }

        // === GALLERY THUMBNAIL CLICK ===
        File hovered = getHoveredFile(mx, my);
        // Right-click opens the file's menu; a left click toggles selection when Ctrl is held or
        // select mode is on, and otherwise opens the viewer.
        if (hovered != null) {
            if (isRight) {
                contextMenuFile = hovered;
                contextMenuX = (int) mx;
                contextMenuY = (int) my;
                return true;
            }
            if (isLeft) {
                boolean ctrl = InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), GLFW_KEY_LEFT_CONTROL)
                        || InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), GLFW_KEY_RIGHT_CONTROL);
                if (ctrl || selectMode) {
                    // Adding a file also triggers its shake animation; removing it does not.
                    if (selectedImages.contains(hovered)) selectedImages.remove(hovered);
                    else {
                        selectedImages.add(hovered);
                        animationManager.triggerShake(hovered);
                    }
                } else {
                    openFullscreen(hovered);
                }
                return true;
            }
        }

        return super.mouseClicked(mx, my, button);
    }

    /**
     * Handles keys by layer: rename editing, delete confirmation, the Escape chain, search
     * Backspace, viewer arrows, then grid navigation, each returning once handled.
     */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        boolean ctrl = InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), GLFW_KEY_LEFT_CONTROL)
                || InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), GLFW_KEY_RIGHT_CONTROL);


        // While renaming every key is consumed, so arrow keys move the caret instead of the
        // viewer, and Escape cancels rather than closing the screen.
        if (isRenaming) {
            switch (key) {
                case GLFW_KEY_ESCAPE -> cancelRenaming();
                case GLFW_KEY_ENTER, GLFW_KEY_KP_ENTER -> finishRenaming();
                // Backspace after select-all clears everything; otherwise it removes the character
                // before the caret, doing nothing at position 0.
                case GLFW_KEY_BACKSPACE -> {
                    if (renameAllSelected) {
                        renameBuffer.setLength(0);
                        renameCursor = 0;
                        renameAllSelected = false;
                    } else if (renameCursor > 0) {
                        renameBuffer.deleteCharAt(renameCursor - 1);
                        renameCursor--;
                    }
                }
                // Forward delete leaves the caret where it is, since the following text shifts
                // left into its place.
                case GLFW_KEY_DELETE -> { // delete forward
                    if (renameAllSelected) {
                        renameBuffer.setLength(0);
                        renameCursor = 0;
                        renameAllSelected = false;
                    } else if (renameCursor < renameBuffer.length()) {
                        renameBuffer.deleteCharAt(renameCursor);
                    }
                }
                case GLFW_KEY_LEFT -> { // caret left
                    renameAllSelected = false;
                    if (renameCursor > 0) renameCursor--;
                }
                case GLFW_KEY_RIGHT -> { // caret right
                    renameAllSelected = false;
                    if (renameCursor < renameBuffer.length()) renameCursor++;
                }
                case GLFW_KEY_HOME -> {
                    renameAllSelected = false;
                    renameCursor = 0;
                }
                case GLFW_KEY_END -> {
                    renameAllSelected = false;
                    renameCursor = renameBuffer.length();
                }
                default -> {
                    // Ctrl+A marks everything and parks the caret at the end, so the next edit
                    // replaces the whole name.
                    if (ctrl && key == GLFW_KEY_A) {
                        renameAllSelected = true;
                        renameCursor = renameBuffer.length();
                    } else if (ctrl && key == GLFW_KEY_V) {
                        // A paste replaces the buffer when everything was selected, otherwise
                        // inserts at the caret and moves the caret past the inserted text.
                        String clip = minecraft.keyboardHandler.getClipboard();
                        if (clip != null && !clip.isEmpty()) {
                            if (renameAllSelected) {
                                renameBuffer.setLength(0);
                                renameCursor = 0;
                                renameAllSelected = false;
                            }
                            // Removes backslash, slash, colon, asterisk, question mark, double
                            // quote, angle brackets, the vertical bar and control characters, the
                            // same set charTyped rejects.
                            String safe = clip.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
                            renameBuffer.insert(renameCursor, safe);
                            renameCursor += safe.length();
                        }
                    }
                }
            }
            return true;
        }

        // Enter confirms and Escape cancels; every other key is swallowed while the dialog is up.
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) {
            if (key == GLFW_KEY_ESCAPE) {
                cancelDelete();
                return true;
            }
            if (key == GLFW_KEY_ENTER || key == GLFW_KEY_KP_ENTER) {
                executeDelete();
                return true;
            }
            return true;
        }

        // Escape closes the innermost open layer first: gallery menu, viewer menu, viewer, search
        // focus, and only then leaves for the parent screen.
        if (key == GLFW_KEY_ESCAPE) {
            if (contextMenuFile != null) {
                contextMenuFile = null;
                return true;
            }
            if (viewerCtxOpen) {
                viewerCtxOpen = false;
                return true;
            }
            if (selectedImage != null) {
                closeFullscreen();
                return true;
            }
            if (searchFocused) {
                searchFocused = false;
                return true;
            }
            minecraft.setScreen(parent);
            return true;
        }

        // Backspace in search bar
        if (searchFocused && key == GLFW_KEY_BACKSPACE) {
            // The search field has no caret, so Backspace removes only the last character; the
            // filter waits for the debounce as with typing.
            if (searchBuffer.length() > 0) {
                searchBuffer.deleteCharAt(searchBuffer.length() - 1);
                searchQuery = searchBuffer.toString();
                searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
            }
            return true;
        }

        // Fullscreen navigation
        if (selectedImage != null) {
            // Left and Right step through the filtered list with wrap-around in the viewer.
            if (key == GLFW_KEY_LEFT) {
                navigateImage(-1);
                return true;
            }
            if (key == GLFW_KEY_RIGHT) {
                navigateImage(1);
                return true;
            }
        }

        // Gallery keyboard navigation
        if (selectedImage == null && !searchFocused && filteredScreenshots.length > 0) {
            int cols = getColumns();
            // Clamping rather than wrapping: with 10 items in 4 columns, Down from index 7 gives
            // min(9, 11) = 9 and Up from index 2 gives max(0, -2) = 0.
            int idx = Math.max(0, focusedGridIndex);
            boolean moved = false;
            if (key == GLFW_KEY_RIGHT) {
                idx = Math.min(filteredScreenshots.length - 1, idx + 1);
                moved = true;
            }
            if (key == GLFW_KEY_LEFT) {
                idx = Math.max(0, idx - 1);
                moved = true;
            }
            if (key == GLFW_KEY_DOWN) {
                idx = Math.min(filteredScreenshots.length - 1, idx + cols);
                moved = true;
            }
            if (key == GLFW_KEY_UP) {
                idx = Math.max(0, idx - cols);
                moved = true;
            }
            if (moved) {
                focusedGridIndex = idx;
                scrollToFocused();
                return true;
            }
            // Enter opens only a valid focused cell, so it does nothing before any arrow key has
            // set the focus.
            if ((key == GLFW_KEY_ENTER || key == GLFW_KEY_KP_ENTER) && focusedGridIndex >= 0 && focusedGridIndex < filteredScreenshots.length) {
                openFullscreen(filteredScreenshots[focusedGridIndex]);
                return true;
            }
        }

        return super.keyPressed(key, scanCode, modifiers);
    }

    /**
     * Routes typed characters to the rename buffer or the search field; the rename path has
     * priority because both flags could be set.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (isRenaming) {
            // Control characters and characters reserved in file names are consumed without being
            // inserted, so they never reach the buffer.
            if (Character.isISOControl(codePoint)) return true;
            if ("\\/:*?\"<>|".indexOf(codePoint) >= 0) return true;
            if (renameAllSelected) {
                renameBuffer.setLength(0);
                renameCursor = 0;
                renameAllSelected = false;
            }
            renameBuffer.insert(renameCursor, codePoint);
            renameCursor++;
            return true;
        }
        // Search accepts any printable character and always appends at the end; each one restarts
        // the debounce.
        if (searchFocused) {
            if (!Character.isISOControl(codePoint)) {
                searchBuffer.append(codePoint);
                searchQuery = searchBuffer.toString();
                searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
            }
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }


    /**
     * Switches to viewer mode for a file found in the filtered list; init then skips reloading
     * because selectedImage is now set.
     */
    private void openFullscreen(File file) {
        selectedImage = file;
        selectedImageId = textureCache.get(file);
        for (int i = 0; i < filteredScreenshots.length; i++)
            if (filteredScreenshots[i].equals(file)) {
                selectedImageIndex = i;
                break;
            }
        // Run after the index lookup so the viewer's first frame shows the right counter.
        init();
    }

    /**
     * Clearing selectedImage before init makes init rescan the folder, picking up changes made in
     * the viewer such as a rename.
     */
    private void closeFullscreen() {
        selectedImage = null;
        selectedImageId = null;
        viewerCtxOpen = false;
        init();
    }

    private void navigateImage(int dir) {
        if (filteredScreenshots.length == 0) return;
        // Wraps both ways: with 5 images, stepping back from index 0 gives (0 - 1 + 5) % 5 = 4.
        selectedImageIndex = (selectedImageIndex + dir + filteredScreenshots.length) % filteredScreenshots.length;
        selectedImage = filteredScreenshots[selectedImageIndex];
        selectedImageId = textureCache.get(selectedImage);
        // Starts a load if the texture is not cached; render attaches it to the viewer once it
        // arrives.
        if (selectedImageId == null) getOrLoadTexture(selectedImage);
        viewerCtxOpen = false;
        init();
    }

    /**
     * Scrolls only as much as needed to bring the focused row fully into view, leaving 4 pixels of
     * margin.
     */
    private void scrollToFocused() {
        if (focusedGridIndex < 0 || filteredScreenshots.length == 0) return;
        int rowH = getThumbH() + getGap();
        int row = focusedGridIndex / getColumns();
        int itemT = GRID_TOP + row * rowH;
        int itemB = itemT + getThumbH();
        int viewB = height - GRID_BOTTOM_MARGIN;
        // Rows are compared in content coordinates minus the drawn offset; a row above the view
        // sets the target so its top sits 4 pixels under GRID_TOP, and one below so its bottom
        // sits 4 pixels above the footer margin.
        if (itemT - currentScrollOffset < GRID_TOP)
            targetScrollOffset = Math.max(0, itemT - GRID_TOP - 4);
        else if (itemB - currentScrollOffset > viewB)
            targetScrollOffset = Math.min(maxScrollOffset, itemB - viewB + 4);
    }


    /**
     * Dispatches by row index in the order galleryCtxItems lists them.
     */
    private void executeGalleryCtxItem(File file, int idx) {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        switch (idx) {
            case 0 -> openFileInDesktop(file.getParentFile());
            case 1 -> {
                minecraft.keyboardHandler.setClipboard(file.getAbsolutePath());
                showNotification("§f✔ Path copied");
            }
            case 2 -> {
                ScreenshotMetadata m = metadataCache.get(file);
                if (m != null) {
                    // Root locale keeps the decimal point a period regardless of system language;
                    // positions use two decimals and angles one.
                    String cmd = String.format(Locale.ROOT, "/tp @s %.2f %.2f %.2f %.1f %.1f", m.x, m.y, m.z, m.yaw, m.pitch);
                    minecraft.keyboardHandler.setClipboard(cmd);
                    showNotification("§f✔ Copied: " + cmd);
                }
            }
            case 3 -> {
                // remove() returning false means the file was not a favourite, so it is added
                // instead, giving a single-step toggle.
                boolean wasFav = cfg.favorites.remove(file.getName());
                if (!wasFav) cfg.favorites.add(file.getName());
                cfg.save();
                showNotification(wasFav ? "§7★ Removed from Favourites" : "§e★ Added to Favourites");
                // Rescans because favourites are always sorted first and the grid order must
                // change.
                loadScreenshots();
            }
            // Opens confirmation only; nothing is deleted until executeDelete runs.
            case 4 -> {
                pendingDeleteFile = file;
                deleteConfirmOpen = true;
                bulkDeleteConfirmOpen = false;
            }
        }
    }

    /**
     * Row actions for the viewed image, in the order viewerCtxItems lists them.
     */
    private void executeViewerCtxItem(int idx) {
        if (selectedImage == null) return;
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        switch (idx) {
            case 0 -> {
                // The copy completes through callbacks, which post the toast via execute so the
                // notification fields are written on the client thread.
                ImageUtils.copyImageToClipboard(selectedImage,
                        () -> Minecraft.getInstance().execute(() -> showNotification("§f✔ Copied to clipboard!")),
                        () -> Minecraft.getInstance().execute(() -> showNotification("§c✘ Failed to copy image!"))
                );
            }
            case 1 -> {
                ScreenshotMetadata m = metadataCache.get(selectedImage);
                if (m != null) {
                    String cmd = String.format(Locale.ROOT, "/tp @s %.2f %.2f %.2f %.1f %.1f", m.x, m.y, m.z, m.yaw, m.pitch);
                    minecraft.keyboardHandler.setClipboard(cmd);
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
            case 4 -> {
                pendingDeleteFile = selectedImage;
                deleteConfirmOpen = true;
            }
        }
    }

    /**
     * Removes either every selected file or the single pending one, along with its metadata,
     * cancelling pending loads first, then closes the dialog and rescans.
     */
    private void executeDelete() {
        if (bulkDeleteConfirmOpen) {
            // Counted before the loop so the toast still reports the number after the selection is
            // cleared.
            int count = selectedImages.size();
            for (File f : selectedImages) {
                // Removing the loading entry makes the texture callback discard its result, since
                // it checks for its own placeholder.
                cancelLoadingFuture(f); // ← cancel before deleting file
                ScreenshotMetadata.deleteMetadata(minecraft.gameDirectory, f.getName());
                ImageUtils.deleteImage(f);
                metadataCache.remove(f);
            }
            selectedImages.clear();
            showNotification("§c✖ Deleted " + count + " screenshot" + (count == 1 ? "" : "s"));
            bulkDeleteConfirmOpen = false;
            loadScreenshots();
        } else if (pendingDeleteFile != null) {
            cancelLoadingFuture(pendingDeleteFile); // ← cancel before deleting file
            ScreenshotMetadata.deleteMetadata(minecraft.gameDirectory, pendingDeleteFile.getName());
            ImageUtils.deleteImage(pendingDeleteFile);
            metadataCache.remove(pendingDeleteFile);
            showNotification("§c✖ Deleted " + pendingDeleteFile.getName());
            // Decided before pendingDeleteFile is cleared; only when the viewer was showing the
            // deleted file is it closed.
            boolean wasFullscreen = selectedImage != null && selectedImage.equals(pendingDeleteFile);
            pendingDeleteFile = null;
            deleteConfirmOpen = false;
            if (wasFullscreen) closeFullscreen();
            loadScreenshots();
        }
    }

    /**
     * Clears both dialog flags together, so cancelling works the same for single and bulk
     * deletion.
     */
    private void cancelDelete() {
        deleteConfirmOpen = false;
        bulkDeleteConfirmOpen = false;
        pendingDeleteFile = null;
    }

    /**
     * Flips each selected file independently, so a mixed selection can both gain and lose stars in
     * one click.
     */
    private void bulkToggleFavourite() {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        // Toggles each selected screenshot's favourite state individually;
        // the notification reports whether any were added.
        boolean anyAdded = false;
        for (File f : selectedImages) {
            if (!cfg.favorites.remove(f.getName())) {
                cfg.favorites.add(f.getName());
                anyAdded = true;
            }
        }
        cfg.save();
        // Reports adding if even one file was added; when all were favourites already it reports
        // removal.
        showNotification(anyAdded ? "§e★ Added to Favourites" : "§7★ Removed from Favourites");
        selectedImages.clear();
        loadScreenshots();
    }


    /**
     * Opens the rename dialog on the viewed image, with the caret at the end and no selection.
     */
    private void startRenaming() {
        if (selectedImage == null) return;
        isRenaming = true;
        renameBuffer.setLength(0);
        String name = selectedImage.getName();
        // The .png suffix in any letter case is left out of the editable text.
        if (name.toLowerCase().endsWith(".png")) name = name.substring(0, name.length() - 4);
        renameBuffer.append(name);
        renameCursor = renameBuffer.length(); // cursor starts at end
        renameAllSelected = false;
        renameScrollOff = 0;
        viewerCtxOpen = false;
    }

    /**
     * Removing the entry from loadingFutures is what makes the completion callback drop its image,
     * since it compares the stored value with its own placeholder; cancel also flags the
     * placeholder future.
     */
    private void cancelLoadingFuture(File file) { // ← drop any pending texture load for this file
        CompletableFuture<Void> future = loadingFutures.remove(file);
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * Validates the name, renames through ImageUtils and moves metadata, favourite state and
     * cached textures to the new file before rescanning.
     */
    private void finishRenaming() {
        if (!isRenaming) return;
        String newName = renameBuffer.toString().trim();
        // A blank name leaves the dialog open with a warning so the user can keep editing.
        if (newName.isEmpty()) {
            showNotification("§c✖ Name cannot be empty");
            return;
        }
        try {
            // Returns the resulting file; when it equals the current one the rest of the sequence
            // is skipped and the dialog just closes.
            File renamed = ImageUtils.renameImage(selectedImage, newName);
            if (!renamed.equals(selectedImage)) {
                // 1. Cancel pending texture upload so its callback never touches the old file
                cancelLoadingFuture(selectedImage);

                // 2. Move the persisted metadata to match the new filename
                ScreenshotMetadata.renameMetadata(minecraft.gameDirectory, selectedImage.getName(), renamed.getName());

                // 3. Transfer favourite status so the star doesn't silently vanish on rename
                ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
                // Only rewrites the config when the old name was actually a favourite.
                if (cfg.favorites.remove(selectedImage.getName())) {
                    cfg.favorites.add(renamed.getName());
                    cfg.save();
                }

                // 4. Re-key the texture, size and metadata caches to the renamed file
                //    so they stay visible while the list reloads.
                ResourceLocation id = textureCache.remove(selectedImage);
                // The texture entry moves to the new key so the viewer keeps showing the image
                // while the rescan runs.
                if (id != null) textureCache.put(renamed, id);
                Integer w = imageWidthCache.remove(selectedImage), h = imageHeightCache.remove(selectedImage);
                if (w != null && h != null) {
                    imageWidthCache.put(renamed, w);
                    imageHeightCache.put(renamed, h);
                }
                ScreenshotMetadata m = metadataCache.remove(selectedImage);
                if (m != null) metadataCache.put(renamed, m);

                selectedImage = renamed;
                // Re-read under the new key; it is null if the image had not finished loading.
                selectedImageId = textureCache.get(renamed); // ← re-fetch ID against new key
                isRenaming = false;
                renameBuffer.setLength(0);
                // After the rescan the viewer index is looked up again by the renamed file, so
                // navigation continues from its new sorted position.
                loadScreenshots(); // keeps everything in sync with real disk state
                showNotification("§f✔ Renamed to " + renamed.getName());
            } else {
                isRenaming = false;
                renameBuffer.setLength(0);
            }
        } catch (Exception e) {
            // Any failure closes the dialog and leaves the file, caches and favourites as they
            // were before the call.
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


    /**
     * Finds the cell under a point by arithmetic instead of scanning cells: the row comes from the
     * scrolled y and the column from x, and gaps return null.
     */
    private File getHoveredFile(double mx, double my) {
        // Points outside the grid band never hit, even when a cell is drawn partly under a bar.
        if (my < GRID_TOP || my > height - GRID_BOTTOM_MARGIN) return null;
        // Rebuilds the index when the column setting has changed since it was built.
        if (rowFirstIndex == null || cachedColumns != getColumns()) rebuildSpatialIndex();
        int cellW = getThumbW(), cellH = getThumbH(), cols = getColumns(),
                gap = getGap(), startX = getSidePad();
        int rowH = cellH + gap;
        // Converts screen y into content y by adding the scroll offset, so the row index counts
        // from the top of the list.
        int relY = (int) my - GRID_TOP + (int) currentScrollOffset;
        int row = relY / rowH;
        if (row < 0 || row >= rowFirstIndex.length) return null;
        int rowY = GRID_TOP + row * rowH - (int) currentScrollOffset;
        // Points in the gap below a row's cells belong to no cell.
        if (my < rowY || my > rowY + cellH) return null;
        // Example with 90-pixel cells, a 6-pixel gap and a 10-pixel side pad: x = 110 gives column
        // 1 starting at 106, a hit, while x = 104 gives column 0, whose cell ends at 100, so it
        // lies in the gap.
        int col = ((int) mx - startX) / (cellW + gap);
        if (col < 0 || col >= cols) return null;
        int colX = startX + col * (cellW + gap);
        if (mx < colX || mx >= colX + cellW) return null;
        // The last row may be partial, so indexes past the end return null.
        int idx = rowFirstIndex[row] + col;
        return idx < filteredScreenshots.length ? filteredScreenshots[idx] : null;
    }



    /**
     * A new toast replaces any current one and restarts its timer.
     */
    private void showNotification(String text) {
        notificationText = Component.literal(text);
        notificationTime = System.currentTimeMillis();
    }

    /**
     * Hands the file or folder to the platform's default opener.
     */
    private void openFileInDesktop(File file) {
        Util.getPlatform().openFile(file);
    }


    /**
     * Returns a cached texture id or null, starting an asynchronous load when neither cached nor
     * pending; callers poll the cache on later frames.
     */
    private ResourceLocation getOrLoadTexture(File file) {
        // containsKey does not refresh access order; only get does, which marks the texture as
        // recently used.
        if (textureCache.containsKey(file)) return textureCache.get(file);
        if (loadingFutures.containsKey(file)) return null;
        // A fresh placeholder per load gives each load an identity; cancellation, eviction or a
        // new load replaces or removes the map entry, and the callback compares against it.
        CompletableFuture<Void> placeholder = new CompletableFuture<>();
        loadingFutures.put(file, placeholder);
        // Decoding happens off-thread, and the callback runs on the client executor passed as the
        // second argument, where texture registration and upload must happen.
        CompletableFuture<Void> future = ImageUtils.loadNativeImageAsync(file).thenAcceptAsync(img -> {
            // Discards the image when the screen is no longer shown or the entry no longer holds
            // this load's placeholder, closing it so its memory is released.
            if (minecraft.screen != this || loadingFutures.get(file) != placeholder) { // ← closed, or load cancelled
                if (img != null) img.close();
                return;
            }
            if (img != null) {
                // Sizes are cached alongside the texture so the viewer can compute the real aspect
                // ratio.
                imageWidthCache.put(file, img.getWidth());
                imageHeightCache.put(file, img.getHeight());
                // LRU eviction — skip the currently-open fullscreen texture
                if (textureCache.size() >= MAX_TEXTURES) {
                    // At 40 textures the first entry in access order is evicted, skipping the
                    // viewer's current texture so the open image is never released.
                    File eldest = null;
                    for (var entry : textureCache.entrySet()) {
                        // Compares against the viewer's texture id rather than the file, since
                        // selectedImageId is what the viewer draws.
                        if (selectedImageId == null || !entry.getValue().equals(selectedImageId)) {
                            eldest = entry.getKey();
                            break;
                        }
                    }
                    // The evicted texture is released to the texture manager; its file loads again
                    // the next time it scrolls into range.
                    if (eldest != null) {
                        ResourceLocation evicted = textureCache.remove(eldest);
                        loadingFutures.remove(eldest);
                        if (evicted != null && minecraft.getTextureManager() != null)
                            minecraft.getTextureManager().release(evicted);
                    }
                }
                DynamicTexture tex = new DynamicTexture(img);
                // Each load gets a new random name, so a file reloaded after eviction never reuses
                // a released id.
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath("screenshotgallery", "gallery_" + UUID.randomUUID().toString().substring(0, 8));
                minecraft.getTextureManager().register(id, tex);
                // Registration comes before upload, and the id enters the cache only after upload,
                // so a cached id always refers to an uploaded texture.
                tex.upload();
                textureCache.put(file, id);
            }
            // Completes on both success and a null image; a file that fails to decode is not
            // retried while its entry is missing from the cache.
            loadingFutures.remove(file);
            placeholder.complete(null);
        }, minecraft);
        // On failure the pending entry is dropped so a later call can retry, and the placeholder
        // finishes exceptionally.
        future.exceptionally(ex -> {
            loadingFutures.remove(file);
            placeholder.completeExceptionally(ex);
            return null;
        });
        // Always null on a new request; the texture becomes visible through textureCache once the
        // callback has run.
        return null;
    }


    /**
     * Runs when the screen is replaced or closed; cancels pending loads so their callbacks discard
     * results, then releases every cached texture and clears the size caches and animation state.
     */
    @Override
    public void removed() {
        super.removed();
        // Cancel in-flight file reads first so they can't upload after we cleanup
        for (var f : loadingFutures.values()) f.cancel(true);
        // Clearing the map also makes any callback still queued fail the placeholder check and
        // close its image.
        loadingFutures.clear();

        // Return every GL handle to Minecraft's manager — without this, they stay
        // in GPU memory after the screen closes
        if (minecraft != null && minecraft.getTextureManager() != null) {
            // Releasing through the texture manager frees the GPU memory of each texture
            // registered in getOrLoadTexture.
            for (ResourceLocation id : textureCache.values())
                minecraft.getTextureManager().release(id);
        }
        textureCache.clear();
        imageWidthCache.clear();
        imageHeightCache.clear();
        animationManager.clear();
        LOGGER.debug("GalleryScreen removed — released all cached GL textures");
    }
}
