/*
 * Runs a full-screen screenshot browser with two modes. The gallery mode shows a scrollable grid
 * of thumbnails, with search, sorting, multi-select and context menus. The viewer mode shows one
 * image with arrow navigation, metadata, rename and delete. loadScreenshots lists and sorts the
 * files on a worker thread, then on the client thread fills allScreenshots and metadataCache and
 * calls applyFilter, which derives filteredScreenshots, the scroll limit and the row index.
 * Thumbnails load through getOrLoadTexture into a bounded access-ordered texture cache. Every
 * render pass records button bounds and hover flags into fields, and mouseClicked hit-tests
 * against those, so input always matches the layout drawn in the latest frame.
 */
package net.evbelix.screenshotgallery.gui;

import com.mojang.blaze3d.Blaze3D;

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
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all state for both modes in one screen. selectedImage being non-null is what selects the
 * viewer, both for rendering and for every input handler. Modal flags are checked before anything
 * else, so an open dialog swallows all clicks and keys.
 */
public class GalleryScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(GalleryScreen.class);

    /**
     * Screen shown again when Escape is pressed with nothing else open.
     */
    private final Screen parent;

    private File selectedImage = null;
    private Identifier selectedImageId = null;
    /**
     * Position of selectedImage inside filteredScreenshots, not allScreenshots. navigateImage
     * steps through it and the viewer counter prints it plus one.
     */
    private int selectedImageIndex = -1;

    private File[] allScreenshots = new File[0];
    /**
     * Either the same array as allScreenshots when the search is blank, or a new filtered copy.
     * Grid layout, hit-testing, keyboard focus and viewer navigation all index into this array.
     */
    private File[] filteredScreenshots = new File[0];

    /**
     * Keyed by File, so renames must move entries to the new File. Files without metadata have no
     * entry, and several menus grey out or skip actions based on that.
     */
    private final Map<File, ScreenshotMetadata> metadataCache = new HashMap<>();

    /**
     * Files chosen by Ctrl-click or select mode. When non-empty, the footer switches from the
     * count label to the bulk Delete and Favourite buttons.
     */
    private final Set<File> selectedImages = new HashSet<>();
    private boolean selectMode = false;
    /**
     * Grid index moved by the arrow keys. -1 means nothing has keyboard focus yet. applyFilter
     * clamps it when the list shrinks.
     */
    private int focusedGridIndex = -1;

    private Component notificationText = null;
    /**
     * Wall-clock start of the current toast. renderNotification fades it from this time and clears
     * notificationText after NOTIFICATION_VISIBLE_MS.
     */
    private long notificationTime = 0;
    private static final long NOTIFICATION_VISIBLE_MS = 3000;

    private final StringBuilder searchBuffer = new StringBuilder();
    private boolean searchFocused = false;
    private String searchQuery = "";
    /**
     * Counts down once per frame in extractRenderState. Each search keystroke resets it, so the
     * filter runs only after typing pauses for SEARCH_DEBOUNCE_FRAMES frames.
     */
    private int searchDebounceFrames = 0;
    private static final int SEARCH_DEBOUNCE_FRAMES = 2;

    /**
     * Last text-input state reported to the client. It lets updateTextInputFocus and removed send
     * a change only when it really flips.
     */
    private boolean textInputActive = false;

    /**
     * Routes changes through updateTextInputFocus so the client hears about focus only on a real
     * transition.
     */
    private void setSearchFocused(boolean focused) {
        if (this.searchFocused != focused) {
            this.searchFocused = focused;
            updateTextInputFocus();
        }
    }

    /**
     * Same pattern as setSearchFocused. The rename field and the search field share one text-input
     * state.
     */
    private void setRenaming(boolean renaming) {
        if (this.isRenaming != renaming) {
            this.isRenaming = renaming;
            updateTextInputFocus();
        }
    }

    /**
     * Text input counts as active while either the search field or the rename field has focus. The
     * client is called only when that combined value changes; for example, focusing search while
     * renaming sends nothing.
     */
    private void updateTextInputFocus() {
        boolean shouldBeActive = searchFocused || isRenaming;
        if (textInputActive != shouldBeActive) {
            textInputActive = shouldBeActive;
            if (minecraft != null) {
                minecraft.onTextInputFocusChange(this, shouldBeActive);
            }
        }
    }

    /**
     * Cycled by the header sort button in declaration order, wrapping from NAME_DESC back to
     * DATE_DESC. label is the text shown on that button.
     */
    private enum SortMode {
        DATE_DESC("Newest First"),
        DATE_ASC("Oldest First"),
        NAME_ASC("A–Z"),
        NAME_DESC("Z–A");

        final String label;

        SortMode(String l) {
            label = l;
        }
    }

    private SortMode sortMode = SortMode.DATE_DESC;

    /**
     * Bounds of header widgets, written by renderHeaderBar each frame and read by mouseClicked.
     * Before the first render they are all zero.
     */
    private int folderBtnX, folderBtnY, folderBtnW;
    private int selectBtnX, selectBtnY, selectBtnW;
    private int sortBtnX, sortBtnY, sortBtnW;
    private int searchFldX, searchFldY, searchFldW;

    private int delFooterX, delFooterY, delFooterW;
    private int favFooterX, favFooterY, favFooterW;

    private int backFooterX, backFooterY, backFooterW, backFooterH;

    /**
     * Bounds of the viewer's metadata toggle, recomputed every frame because its width follows the
     * ON/OFF label text.
     */
    private int viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH;

    private int leftArrowX, leftArrowY, rightArrowX, rightArrowY;

    private int delConfBtnX, delConfBtnY, delConfBtnW;
    private int delCancBtnX, delCancBtnY, delCancBtnW;

    private int renameConfBtnX, renameConfBtnY, renameConfBtnW;
    private int renameCancBtnX, renameCancBtnY, renameCancBtnW;
    private static final int MODAL_BTN_H = 20;

    /**
     * Hover flags set during rendering from the mouse position of that frame. They drive highlight
     * colours only; clicks recompute bounds checks themselves.
     */
    private boolean hoverFolder, hoverSelect, hoverSort;
    private boolean hoverDelFooter, hoverFavFooter;
    private boolean hoverBackFooter;
    private boolean hoverViewerMetaToggle;
    private boolean hoverLeftArrow, hoverRightArrow;
    private boolean hoverDelConf, hoverDelCanc;

    /**
     * Non-null means the grid context menu is open for this file. contextMenuX/Y hold the click
     * point before the menu is clamped on screen into ctxX/ctxY.
     */
    private File contextMenuFile = null;
    private int contextMenuX = -1;
    private int contextMenuY = -1;
    private int ctxX, ctxY, ctxW;
    private int contextMenuHoverIdx = -1;

    /**
     * The viewer context menu always targets selectedImage, so it needs only an open flag and a
     * click point.
     */
    private boolean viewerCtxOpen = false;
    private int viewerCtxX = -1, viewerCtxY = -1;
    private int viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW;
    private int viewerCtxHoverIdx = -1;

    private boolean isRenaming = false;
    /**
     * Working copy of the new base name without extension. renameCursor is an index into it, from
     * 0 to its length.
     */
    private StringBuilder renameBuffer = new StringBuilder();
    private int renameCursor = 0;
    /**
     * Set by Ctrl+A. The next typed character, paste, Backspace or Delete clears the whole buffer
     * first, and any cursor movement drops the flag.
     */
    private boolean renameAllSelected = false;
    /**
     * Pixel offset of the visible part of the rename text. renderRenameField adjusts it each frame
     * so the cursor stays inside the field.
     */
    private int renameScrollOff = 0;
    private static final int RENAME_MODAL_W = 300;
    private static final int RENAME_MODAL_H = 118;
    /**
     * Leaves 15 px margin on each side of the 300 px modal, giving a 270 px field.
     */
    private static final int RENAME_FIELD_W = RENAME_MODAL_W - 30;

    private boolean deleteConfirmOpen = false;
    private boolean bulkDeleteConfirmOpen = false;
    /**
     * File targeted by the single-file delete dialog. The bulk dialog uses selectedImages instead.
     */
    private File pendingDeleteFile = null;

    /**
     * Clickable rectangle of the seed label in the viewer. It is reset to -1 each frame and set
     * only when a seed is drawn, so a stale position never copies anything.
     */
    private int seedLabelX1 = -1, seedLabelY1 = -1, seedLabelX2 = -1, seedLabelY2 = -1;
    private long seedValue = 0;

    private int lastMouseX, lastMouseY;

    private static final int HEADER_H = 40;
    private static final int FOOTER_H = 36;
    /**
     * Grid content starts 6 px below the header, and GRID_BOTTOM_MARGIN keeps 6 px above the
     * footer. These two values bound both drawing and hit-testing of thumbnails.
     */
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
    private static final int BG_BTN_HOVER = 0xFF2A2A2A;
    private static final int BG_SEARCH = 0xFF0A0A0A;
    private static final int BORDER_IDLE = 0xFF2A2A2A;
    private static final int BORDER_HOVER = 0xFF555555;
    private static final int BORDER_ACTIVE = 0xFFFFFFFF;
    private static final int BORDER_VIEWER = 0xFF1E1E1E;
    private static final int ACCENT_GREEN = 0xFF4ECF8A;
    private static final int ACCENT_RED = 0xFFE07070;
    private static final int TEXT_PRIMARY = 0xFFCCCCCC;
    private static final int TEXT_MUTED = 0xFF555555;
    private static final int CTX_BG = 0xFF1A1A1A;
    private static final int CTX_BORDER = 0xFF3A3A3A;

    private static final int ACCENT_GOLD = 0xFFFFCC00;

    private static final int BTN_FOLDER_W = 68;
    private static final int BTN_SELECT_W = 90;
    private static final int BTN_SORT_W = 112;

    private static final int CTX_ITEM_H = 20;
    private static final int CTX_ITEM_PH = 10;
    private static final int CTX_DIV_H = 9;
    /**
     * Five 20 px rows, one 9 px divider before the last row, and 2 px padding top and bottom: 100
     * + 9 + 4 = 113 px.
     */
    private static final int CTX_H = CTX_ITEM_H * 5 + CTX_DIV_H + 2 * 2;

    /**
     * Never below 1, so the width and row divisions that use it cannot divide by zero.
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
     * Splits the width left after side padding and gaps evenly across columns. For example, width
     * 400 with 4 columns gives (400 - 20 - 18) / 4 = 90 px.
     */
    private int getThumbW() {
        return (this.width - getSidePad() * 2 - getGap() * (getColumns() - 1)) / getColumns();
    }

    private int getThumbH() {
        // Fixes thumbnails to a 16:10 ratio, so a 90 px cell is 900 / 16 = 56 px tall.
        return (getThumbW() * 10) / 16;
    }

    public GalleryScreen(Screen parent) {
        super(Component.literal("Screenshot Gallery"));
        this.parent = parent;
    }

    /**
     * Called again by openFullscreen, closeFullscreen and navigateImage. It refills the search
     * buffer from searchQuery so the field survives the rebuild. The file list is reloaded only
     * when returning to or staying in gallery mode.
     */
    @Override
    protected void init() {
        clearWidgets();
        searchBuffer.setLength(0);
        searchBuffer.append(searchQuery);
        if (selectedImage == null) loadScreenshots();
    }

    /**
     * Only one load runs at a time. A call made during a load sets reloadRequested instead, and
     * runRequestedReload starts one more load when the current one finishes. This folds any number
     * of overlapping requests into one extra pass.
     */
    private void loadScreenshots() {
        if (isLoadingScreenshots) {
            reloadRequested = true;
            return;
        }
        isLoadingScreenshots = true;
        // favourites and sort order as they are now: the sort below runs on another thread
        Set<String> favs = new HashSet<>(ScreenshotGalleryConfig.getInstance().favorites);
        SortMode mode = sortMode;

        // Directory listing and sorting run off the client thread. Every write to screen fields is
        // handed back through minecraft.execute.
        CompletableFuture.runAsync(() -> {
            File dir = ScreenshotGalleryConfig.getInstance().getScreenshotDirectory(minecraft.gameDirectory);
            if (dir.exists() && dir.isDirectory()) {
                // Only names ending in .png, compared case-insensitively, are listed. listFiles
                // can return null on an I/O error, which is treated as an empty folder.
                File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".png"));
                if (files == null) files = new File[0];
                // Favourites always sort before non-favourites, and sortMode orders within each
                // group. For example, under NAME_ASC a favourite named z.png comes before a
                // non-favourite a.png.
                Arrays.sort(files, (a, b) -> {
                    boolean fa = favs.contains(a.getName()), fb = favs.contains(b.getName());
                    if (fa != fb) return fa ? -1 : 1;
                    return switch (mode) {
                        case DATE_DESC -> Long.compare(b.lastModified(), a.lastModified());
                        case DATE_ASC -> Long.compare(a.lastModified(), b.lastModified());
                        case NAME_ASC -> a.getName().compareToIgnoreCase(b.getName());
                        case NAME_DESC -> b.getName().compareToIgnoreCase(a.getName());
                    };
                });
                final File[] sorted = files;
                minecraft.execute(() -> {
                    isLoadingScreenshots = false;
                    allScreenshots = sorted;
                    // Metadata is rebuilt from scratch for the new list, which also drops entries
                    // for files that disappeared since the last load.
                    metadataCache.clear();
                    for (File f : allScreenshots) {
                        ScreenshotMetadata m = ScreenshotMetadata.getMetadata(minecraft.gameDirectory, f.getName());
                        if (m != null) metadataCache.put(f, m);
                    }
                    // Hands the set of files still present to the animation manager, so state kept
                    // for removed files can be discarded.
                    animationManager.retainOnly(new HashSet<>(Arrays.asList(allScreenshots)));
                    applyFilter();
                    // the viewer walks the filtered list, so its index points there
                    if (selectedImage != null)
                        for (int i = 0; i < filteredScreenshots.length; i++)
                            if (filteredScreenshots[i].equals(selectedImage)) {
                                // Keeps the viewer counter and arrow navigation aligned after a
                                // reload reorders the list. If the open file is not in the
                                // filtered list, the old index is kept.
                                selectedImageIndex = i;
                                break;
                            }
                    runRequestedReload();
                });
            } else {
                // Missing or non-directory folder: the gallery shows its empty state, but a queued
                // reload still runs.
                minecraft.execute(() -> {
                    isLoadingScreenshots = false;
                    allScreenshots = new File[0];
                    metadataCache.clear();
                    applyFilter();
                    runRequestedReload();
                });
            }
        });
    }

    /**
     * Clears the flag before calling loadScreenshots so that call starts a real load instead of
     * queueing itself again.
     */
    private void runRequestedReload() {
        if (reloadRequested) {
            reloadRequested = false;
            loadScreenshots();
        }
    }

    /**
     * Matches the trimmed, lower-cased query as a substring of lower-cased file names. For
     * example, "sun" matches "2024_Sunset.png".
     */
    private void applyFilter() {
        String q = searchQuery.trim().toLowerCase();
        filteredScreenshots = q.isEmpty() ? allScreenshots
                : Arrays.stream(allScreenshots)
                .filter(f -> f.getName().toLowerCase().contains(q))
                .toArray(File[]::new);

        int cols = getColumns();
        // Ceiling division: 10 files in 4 columns gives (10 + 3) / 4 = 3 rows.
        int rowCount = (filteredScreenshots.length + cols - 1) / cols;
        int contentH = rowCount * (getThumbH() + getGap());
        int viewH = this.height - GRID_TOP - GRID_BOTTOM_MARGIN;
        // The scroll limit is how far the content exceeds the visible grid height. The target is
        // pulled back so a shorter result list never leaves the view scrolled past its end.
        maxScrollOffset = Math.max(0, contentH - viewH);
        targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);

        rebuildSpatialIndex();

        // Keeps the keyboard focus on a valid cell when the list shrinks. It becomes -1 when the
        // list is empty.
        if (focusedGridIndex >= filteredScreenshots.length) focusedGridIndex = filteredScreenshots.length - 1;
        scheduleViewportPriorityLoads();
    }

    /**
     * Records the first file index of each row and the column count it was built for.
     * getHoveredFile compares that count to rebuild the index if the column setting changed.
     */
    private void rebuildSpatialIndex() {
        int cols = getColumns();
        int rows = (filteredScreenshots.length + cols - 1) / cols;
        rowFirstIndex = new int[rows];
        for (int r = 0; r < rows; r++) rowFirstIndex[r] = r * cols;
        cachedColumns = cols;
    }

    /**
     * Starts texture loads for rows in view plus 100 px above and below. It skips files already
     * cached or in flight, so it can be called every frame.
     */
    private void scheduleViewportPriorityLoads() {
        if (filteredScreenshots == null || filteredScreenshots.length == 0) return;
        if (rowFirstIndex == null || rowFirstIndex.length == 0) return;
        int rowH = getThumbH() + getGap();
        int cols = getColumns();
        // For example, scroll 0, height 300 and row height 62 give first row 0 and last row (0 +
        // 254 + 100) / 62 = 5. Rows 0 to 5 are requested, capped at the list length.
        int first = Math.max(0, ((int) currentScrollOffset - 100) / rowH);
        int last = Math.min(rowFirstIndex.length - 1, ((int) currentScrollOffset + this.height - GRID_TOP + 100) / rowH);
        for (int i = first * cols; i < Math.min(filteredScreenshots.length, (last + 1) * cols); i++) {
            File f = filteredScreenshots[i];
            if (!textureCache.containsKey(f) && !loadingFutures.containsKey(f)) getOrLoadTexture(f);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Decrements first and filters only on the frame where the counter reaches zero. A value
        // of 2 therefore filters on the second frame after the last edit.
        if (searchDebounceFrames > 0 && --searchDebounceFrames == 0) applyFilter();
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;
        graphics.fill(0, 0, this.width, this.height, BG_SCREEN);

        if (selectedImage != null) {
            // The viewer can open before its texture exists, so the id is looked up again each
            // frame until the async load has cached it.
            if (selectedImageId == null) selectedImageId = textureCache.get(selectedImage);
            renderFullscreenMode(graphics, mouseX, mouseY, delta);
        } else {
            renderGalleryMode(graphics, mouseX, mouseY, delta);
        }
        renderNotification(graphics, delta);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Draws the grid first so the header and footer bars cover rows scrolled under them. Menus and
     * modals come last so they sit on top.
     */
    private void renderGalleryMode(GuiGraphicsExtractor g, int mx, int my, float delta) {
        renderGalleryGrid(g, mx, my, delta);
        renderHeaderBar(g, mx, my);
        renderFooterBar(g, mx, my);
        renderScrollbar(g);
        if (contextMenuFile != null) renderGalleryCtxMenu(g, mx, my);
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) renderDeleteModal(g, mx, my);
        if (isRenaming) renderRenameModal(g, mx, my);
    }

    private void renderHeaderBar(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(0, 0, this.width, HEADER_H, BG_BAR);
        g.fill(0, HEADER_H - 1, this.width, HEADER_H, BORDER_IDLE);
        // Centres a 20 px button row in the 40 px header: (40 - 20) / 2 = 10.
        final int btnH = 20, btnY = (HEADER_H - btnH) / 2;
        folderBtnW = BTN_FOLDER_W;
        folderBtnX = 14;
        folderBtnY = btnY;
        hoverFolder = isInBounds(mx, my, folderBtnX, folderBtnY, folderBtnW, btnH);
        drawBtn(g, folderBtnX, folderBtnY, folderBtnW, btnH, "Folder", hoverFolder, hoverFolder ? BORDER_HOVER : BORDER_IDLE);
        String selLabel = selectMode ? "Select: ON" : "Select";
        selectBtnW = BTN_SELECT_W;
        selectBtnX = folderBtnX + folderBtnW + 6;
        selectBtnY = btnY;
        hoverSelect = isInBounds(mx, my, selectBtnX, selectBtnY, selectBtnW, btnH);
        int selBorder = selectMode ? ACCENT_GREEN : (hoverSelect ? BORDER_HOVER : BORDER_IDLE);
        drawBtn(g, selectBtnX, selectBtnY, selectBtnW, btnH, selLabel, hoverSelect, selBorder);
        String sortLabel = "↕ " + sortMode.label;
        sortBtnW = BTN_SORT_W;
        sortBtnX = this.width - 14 - sortBtnW;
        sortBtnY = btnY;
        hoverSort = isInBounds(mx, my, sortBtnX, sortBtnY, sortBtnW, btnH);
        drawBtn(g, sortBtnX, sortBtnY, sortBtnW, btnH, sortLabel, hoverSort, hoverSort ? BORDER_HOVER : BORDER_IDLE);
        // The search field takes whatever space remains between Select and Sort. It is not drawn
        // when that gap is 30 px or less, and a click in the hidden area still focuses it because
        // the bounds are stored anyway.
        searchFldX = selectBtnX + selectBtnW + 10;
        searchFldW = sortBtnX - 10 - searchFldX;
        searchFldY = btnY;
        if (searchFldW > 30) renderSearchField(g, searchFldX, searchFldY, searchFldW, btnH, mx, my);
    }

    private void renderSearchField(GuiGraphicsExtractor g, int x, int y, int w, int h, int mx, int my) {
        boolean hov = isInBounds(mx, my, x, y, w, h);
        int border = searchFocused ? BORDER_ACTIVE : (hov ? BORDER_HOVER : BORDER_IDLE);
        g.fill(x, y, x + w, y + h, BG_SEARCH);
        drawBorder(g, x, y, w, h, border);
        // Text starts 6 px in. maxW leaves room for the caret and the right inset.
        int tx = x + 6, ty = y + (h - 8) / 2, maxW = w - 14;
        String text = searchBuffer.toString();
        if (text.isEmpty() && !searchFocused) {
            g.text(font, clipR("Search screenshots...", maxW), tx, ty, TEXT_MUTED);
        } else {
            // clipL keeps the end of the query, so the characters being typed stay visible when
            // the text is wider than the field.
            String clipped = clipL(text, maxW);
            g.text(font, clipped, tx, ty, TEXT_PRIMARY);
            // Blinks the caret on a 1-second cycle, visible for 500 ms and hidden for 500 ms. It
            // is skipped when clipping leaves no room at the right edge.
            if (searchFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
                int cx2 = tx + font.width(clipped);
                if (cx2 < x + w - 4) g.fill(cx2, ty - 1, cx2 + 1, ty + 9, TEXT_PRIMARY);
            }
        }
    }

    private void renderFooterBar(GuiGraphicsExtractor g, int mx, int my) {
        int fy = this.height - BOTTOM_BAR_HEIGHT;
        g.fill(0, fy, this.width, fy + BOTTOM_BAR_HEIGHT, BG_BAR);
        g.fill(0, fy, this.width, fy + 1, BORDER_IDLE);
        int cx = this.width / 2;
        if (!selectedImages.isEmpty()) {
            String dLabel = "Delete (" + selectedImages.size() + ")";
            String fLabel = "★ Favourite";
            // Each button is its label width plus 20 px padding. The pair with a 12 px gap is
            // centred; for example, widths 60 and 70 span 142 px, starting 71 px left of centre.
            int dw = font.width(dLabel) + 20, fw = font.width(fLabel) + 20;
            int totalW = dw + 12 + fw;
            delFooterX = cx - totalW / 2;
            delFooterY = fy + 8;
            delFooterW = dw;
            favFooterX = delFooterX + dw + 12;
            favFooterY = delFooterY;
            favFooterW = fw;
            hoverDelFooter = isInBounds(mx, my, delFooterX, delFooterY, dw, 20);
            hoverFavFooter = isInBounds(mx, my, favFooterX, favFooterY, fw, 20);
            g.fill(delFooterX, delFooterY, delFooterX + dw, delFooterY + 20,
                    hoverDelFooter ? BG_BTN_HOVER : BG_BTN);
            drawBorder(g, delFooterX, delFooterY, dw, 20, hoverDelFooter ? ACCENT_RED : BORDER_IDLE);
            g.text(font, dLabel, delFooterX + (dw - font.width(dLabel)) / 2, delFooterY + 6, ACCENT_RED);
            drawBtn(g, favFooterX, favFooterY, fw, 20, fLabel, hoverFavFooter, hoverFavFooter ? BORDER_HOVER : BORDER_IDLE);
        } else {
            // Shows the filtered count, not the total, with "screenshot" made plural unless the
            // count is exactly 1.
            String count = filteredScreenshots.length + " screenshot" + (filteredScreenshots.length == 1 ? "" : "s");
            g.text(font, count, cx - font.width(count) / 2, fy + (BOTTOM_BAR_HEIGHT - 8) / 2, BORDER_HOVER);
        }
    }

    private void renderGalleryGrid(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Wheel momentum decays by 15% per frame and is added to the position. The position then
        // eases toward targetScrollOffset and is clamped to the valid range.
        scrollVelocity *= SCROLL_FRICTION;
        currentScrollOffset += scrollVelocity;
        // The easing step scales with delta * 60, capped at 3, so the largest step closes 0.54 of
        // the remaining gap in one frame.
        float lerpSpeed = 0.18f * Math.min(delta * 60.0f, 3.0f);
        currentScrollOffset += (targetScrollOffset - currentScrollOffset) * lerpSpeed;
        currentScrollOffset = Math.max(0, Math.min(maxScrollOffset, currentScrollOffset));
        scheduleViewportPriorityLoads();
        if (filteredScreenshots == null || filteredScreenshots.length == 0) {
            renderEmptyState(g);
            return;
        }

        int cellW = getThumbW(), cellH = getThumbH(), gap = getGap(), startX = getSidePad();
        int rowH = cellH + gap, cols = getColumns();
        // While a menu or the bulk dialog is open, thumbnails stop showing hover, so the grid does
        // not react under the overlay.
        boolean menuOpen = contextMenuFile != null || bulkDeleteConfirmOpen;
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        Set<String> favs = cfg.favorites;

        // Clips drawing between the header and footer so partly scrolled rows are cut at the bars.
        g.enableScissor(0, LIST_TOP, this.width, this.height - BOTTOM_BAR_HEIGHT);

        for (int i = 0; i < filteredScreenshots.length; i++) {
            File file = filteredScreenshots[i];
            int row = i / cols, col = i % cols;
            int imgX = startX + col * (cellW + gap);
            int imgY = GRID_TOP + row * rowH - (int) currentScrollOffset;
            // Skips cells entirely above or below the visible grid band. Only on-screen cells are
            // updated and drawn.
            if (imgY + cellH < GRID_TOP || imgY > this.height - GRID_BOTTOM_MARGIN) continue;

            boolean inGrid = my >= GRID_TOP && my < this.height - GRID_BOTTOM_MARGIN && !menuOpen;
            boolean hovered = inGrid && mx >= imgX && mx < imgX + cellW && my >= imgY && my < imgY + cellH;
            boolean focused = (i == focusedGridIndex);
            boolean selected = selectedImages.contains(file);

            // Hover and keyboard focus share one animation input. The eased values control the
            // overlay fade and the checkmark pop, and the shake offset nudges the whole cell.
            animationManager.update(file, hovered || focused, selected, delta);
            float hAnim = animationManager.ease(animationManager.getHover(file));
            float sAnim = animationManager.easeSpring(animationManager.getSelection(file), 1.5f);
            AnimationManager.ShakeOffset shake = animationManager.getShakeOffset(file);

            int sX = imgX + Math.round(shake.x), sY = imgY + Math.round(shake.y);

            int borderCol = selected ? ACCENT_GREEN : ((hovered || focused) ? BORDER_ACTIVE : BORDER_IDLE);
            // The coloured rectangle drawn 1 px larger than the card acts as a border. Green for
            // selected wins over white for hover or focus.
            g.fill(sX - 1, sY - 1, sX + cellW + 1, sY + cellH + 1, borderCol);
            g.fill(sX, sY, sX + cellW, sY + cellH, BG_CARD);

            // Each get on the access-ordered cache marks the entry as recently used, so thumbnails
            // on screen stay away from the eviction end.
            Identifier tex = textureCache.get(file);
            if (tex != null)
                g.blit(RenderPipelines.GUI_TEXTURED, tex, sX, sY, 0, 0, cellW, cellH, cellW, cellH);

            if (hAnim > 0) {
                renderHoverOverlay(g, sX, sY, cellW, cellH, hAnim);
                renderThumbOverlayText(g, file, sX, sY, cellW, cellH, hAnim, metadataCache.get(file));
            }
            renderThumbUI(g, sX, sY, cellW, cellH, favs.contains(file.getName()), selected, sAnim);
        }
        g.disableScissor();
    }

    private void renderHoverOverlay(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        // Darkens up to the bottom 44 px of the card in four bands. At full hover their alphas are
        // 20, 70, 140 and 198, forming a stepped gradient behind the text.
        int gradH = Math.min(h, 44), gy = y + h - gradH;
        g.fill(x, gy, x + w, gy + gradH / 4, Math.min(255, (int) (a * 20)) << 24);
        g.fill(x, gy + gradH / 4, x + w, gy + gradH / 2, Math.min(255, (int) (a * 70)) << 24);
        g.fill(x, gy + gradH / 2, x + w, gy + 3 * gradH / 4, Math.min(255, (int) (a * 140)) << 24);
        g.fill(x, gy + 3 * gradH / 4, x + w, y + h, Math.min(255, (int) (a * 198)) << 24);
    }

    private void renderThumbOverlayText(GuiGraphicsExtractor g, File file, int x, int y, int w, int h, float hAnim, ScreenshotMetadata meta) {
        // Text alpha follows the hover animation, so hAnim 0.5 gives alpha 127 in the top byte of
        // the colour.
        int alpha = (int) (hAnim * 0xFF);
        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        // The name line moves up 6 px when a second metadata line will be drawn under it.
        int ty = (meta != null && showMeta) ? y + h - 18 : y + h - 12;
        String name = file.getName();
        if (name.toLowerCase().endsWith(".png")) name = name.substring(0, name.length() - 4);
        name = clipR(name, w - 8);
        g.text(font, name, x + 4, ty, (alpha << 24) | 0x00CCCCCC);
        if (meta != null && showMeta) {
            // Coordinates are cut to whole numbers for the compact label, and the short dimension
            // is appended after a dot when present.
            String pos = (int) meta.x + " " + (int) meta.y + " " + (int) meta.z;
            String dim = meta.shortDimension();
            String info = (dim != null && !dim.isEmpty()) ? pos + " · " + dim : pos;
            info = clipR(info, w - 8);
            g.text(font, info, x + 4, ty + 9, (alpha << 24) | 0x004ECF8A);
        }
    }

    private void renderThumbUI(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean isFav, boolean selected, float sAnim) {
        // The selection box fades with the spring value. a is sAnim times 200, used as the alpha
        // byte of both the backing square and the tick.
        if (sAnim > 0) {
            int a = (int) (sAnim * 200);
            g.fill(x + 2, y + 2, x + 14, y + 14, a << 24);
            g.text(font, "§f✔", x + 3, y + 3, (a << 24) | 0x00FFFFFF);
        }
        if (isFav) {
            // When selected, the star is shifted 14 px right so it sits beside the checkbox at
            // x+2..x+14 instead of under it.
            int ox = selected ? 14 : 0;
            g.fill(x + ox + 1, y + 1, x + ox + 13, y + 13, 0x88000000);
            g.text(font, "★", x + ox + 2, y + 2, ACCENT_GOLD);
        }
    }

    private void renderEmptyState(GuiGraphicsExtractor g) {
        int cx = this.width / 2, cy = (GRID_TOP + this.height - GRID_BOTTOM_MARGIN) / 2;
        // Wording depends on whether a search is active, so an empty result reads differently from
        // an empty folder.
        String l1 = searchQuery.isEmpty() ? "No screenshots yet" : "No results for \"" + searchQuery + "\"";
        String l2 = searchQuery.isEmpty() ? "Press F2 to take one" : "Try a different search";
        g.text(font, l1, cx - font.width(l1) / 2, cy - 6, 0xFF888888);
        g.text(font, l2, cx - font.width(l2) / 2, cy + 8, TEXT_MUTED);
    }

    private void renderGalleryCtxMenu(GuiGraphicsExtractor g, int mx, int my) {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        boolean fav = cfg.favorites.contains(contextMenuFile.getName());
        boolean hasMeta = metadataCache.containsKey(contextMenuFile);
        String[] items = galleryCtxItems(fav);
        ctxW = ctxWidth(items);
        // Keeps the whole menu on screen: at least 4 px from the side edges, below the header, and
        // above the bottom by its full height.
        ctxX = clamp(contextMenuX, 4, this.width - ctxW - 4);
        ctxY = clamp(contextMenuY, HEADER_H + 8, this.height - CTX_H - 4);
        contextMenuHoverIdx = hitCtx(mx, my, ctxX, ctxY, ctxW);
        // Items flagged as greyed are drawn dim and ignore hover, but hitCtx still returns their
        // index. The Copy /tp handler itself does nothing when metadata is missing.
        renderCtxPanel(g, items, ctxX, ctxY, ctxW, contextMenuHoverIdx,
                new boolean[]{false, false, !hasMeta, false, false}, // Disable "Copy /tp" if no metadata
                new boolean[]{false, false, false, false, true});    // Delete is Red
    }

    private String[] galleryCtxItems(boolean fav) {
        return new String[]{
                "↗ Open in Folder",
                "⎘ Copy Path",
                "⎘ Copy /tp",
                fav ? "★ Remove Favourite" : "★ Favourite",
                "Delete"
        };
    }

    private int ctxWidth(String[] items) {
        int mx = 0;
        for (String s : items) mx = Math.max(mx, font.width(s));
        // Text is drawn at x + 10, so 20 covers both side paddings and 4 more gives slack.
        return mx + 20 + 4;
    }

    /**
     * Walks rows in the same order renderCtxPanel draws them, adding the divider before the fifth
     * item. Items start at y+2, y+22, y+42, y+62, and the last at y+91. Returns -1 for the
     * padding, the divider or outside the panel.
     */
    private int hitCtx(int mx, int my, int x, int y, int w) {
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
     * Assumes exactly five items, matching CTX_H and hitCtx. A 2 px shadow is drawn first, offset
     * down and right.
     */
    private void renderCtxPanel(GuiGraphicsExtractor g, String[] items5, int x, int y, int w, int hovIdx, boolean[] grayed, boolean[] red) {
        g.fill(x + 2, y + 2, x + w + 2, y + CTX_H + 2, 0x55000000);
        g.fill(x, y, x + w, y + CTX_H, CTX_BG);
        drawBorder(g, x, y, w, CTX_H, CTX_BORDER);
        int iy = y + 2;

        for (int i = 0; i < 5; i++) {
            if (i == 4) {
                // The divider is a thin line inset 4 px inside the 9 px gap, placed before Delete.
                g.fill(x + 4, iy + 4, x + w - 4, iy + CTX_DIV_H - 4, CTX_BORDER);
                iy += CTX_DIV_H;
            }
            boolean isGrayed = (grayed != null && grayed[i]);
            boolean isRed = (red != null && red[i]);
            boolean isHov = (hovIdx == i) && !isGrayed;
            if (isHov) g.fill(x, iy, x + w, iy + CTX_ITEM_H, BG_BTN_HOVER);
            int col;
            // Red takes priority over grey, so Delete stays red even if it were greyed.
            if (isRed) col = ACCENT_RED;
            else if (isGrayed) col = 0xFF555555;
            else col = TEXT_PRIMARY;
            g.text(font, items5[i], x + 10, iy + (CTX_ITEM_H - 8) / 2, col);
            iy += CTX_ITEM_H;
        }
    }

    /**
     * Holds one placeholder future per file while its image loads. Presence means in flight, and
     * removing the entry is how a load is cancelled.
     */
    private final Map<File, CompletableFuture<Void>> loadingFutures = new HashMap<>();
    /**
     * Access-ordered LinkedHashMap: iteration starts at the least recently used entry, which the
     * eviction in getOrLoadTexture relies on.
     */
    private final Map<File, Identifier> textureCache = new LinkedHashMap<>(40, 0.75f, true);
    private final Map<File, Integer> imageWidthCache = new HashMap<>();
    private final Map<File, Integer> imageHeightCache = new HashMap<>();
    private final AnimationManager animationManager = new AnimationManager();
    /**
     * Upper bound for textures kept at once. Reaching it evicts one entry before a new texture is
     * registered.
     */
    private static final int MAX_TEXTURES = 40;

    private float currentScrollOffset = 0, targetScrollOffset = 0, scrollVelocity = 0;
    /**
     * SCROLL_IMPULSE is scaled by 0.4 in mouseScrolled, so one wheel notch adds 18 px of velocity.
     */
    private static final float SCROLL_FRICTION = 0.85f, SCROLL_IMPULSE = 45.0f;
    private int maxScrollOffset = 0;
    private float scrollbarAlpha = 0;
    private long lastScrollTime = 0;
    private static final long SCROLLBAR_FADE_MS = 1500;
    private static final int SCROLLBAR_WIDTH = 3;
    private int[] rowFirstIndex;
    private int cachedColumns = -1;
    private boolean isLoadingScreenshots = false;
    private boolean reloadRequested = false; // asked for while a load ran: runs once that load is done

    private void renderScrollbar(GuiGraphicsExtractor g) {
        // Nothing to show when the list is empty or already fits without scrolling.
        if (filteredScreenshots == null || filteredScreenshots.length == 0 || maxScrollOffset <= 0) return;
        long elapsed = System.currentTimeMillis() - lastScrollTime;
        // Fades in while a scroll happened within the last 1.5 s, moving 12% of the way to the
        // target each frame. Below 0.02 it snaps to 0 and is skipped.
        float tgt = (elapsed < SCROLLBAR_FADE_MS) ? 1.0f : 0.0f;
        scrollbarAlpha += (tgt - scrollbarAlpha) * 0.12f;
        if (scrollbarAlpha < 0.02f) {
            scrollbarAlpha = 0;
            return;
        }
        int trackX = this.width - SCROLLBAR_WIDTH - 3, trackT = LIST_TOP + 10, trackB = this.height - GRID_BOTTOM_MARGIN - 4;
        int trackH = trackB - trackT;
        g.fill(trackX, trackT, trackX + SCROLLBAR_WIDTH, trackB, (int) (scrollbarAlpha * 30) << 24 | 0x00FFFFFF);
        float contentH = maxScrollOffset + (this.height - GRID_TOP - GRID_BOTTOM_MARGIN);
        float viewRatio = (this.height - GRID_TOP - GRID_BOTTOM_MARGIN) / contentH;
        // The thumb scales with the visible share of the content, never under 16 px. For example,
        // view 200 and max scroll 600 give ratio 200/800 = 0.25, so a 190 px track gets a 47 px
        // thumb.
        int thumbH = Math.max(16, (int) (trackH * viewRatio));
        float ratio = maxScrollOffset > 0 ? currentScrollOffset / maxScrollOffset : 0;
        int thumbY = trackT + (int) (ratio * (trackH - thumbH));
        int ta = Math.min(255, (int) (scrollbarAlpha * 200));
        g.fill(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbH, (ta << 24) | 0x004ECF8A);
        g.fill(trackX, thumbY, trackX + 1, thumbY + thumbH, (ta << 24) | 0x00AAFFFF);
    }

    private void renderFullscreenMode(GuiGraphicsExtractor g, int mx, int my, float delta) {
        renderViewerTopBar(g, mx, my);
        renderViewerImage(g, mx, my);
        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        if (showMeta) {
            renderViewerInfoBar(g, mx, my);
        } else {
            // Metadata hidden means no seed label is drawn, so its click area is cleared to stop a
            // stale position copying a seed.
            seedLabelY2 = -1;
            seedLabelX2 = -1;
            seedLabelY1 = -1;
            seedLabelX1 = -1;
            seedValue = 0;
        }
        renderViewerFooterBar(g, mx, my);
        if (viewerCtxOpen) renderViewerCtxMenu(g, mx, my);
        if (deleteConfirmOpen) renderDeleteModal(g, mx, my);
        if (isRenaming) renderRenameModal(g, mx, my);
    }

    private void renderViewerTopBar(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(0, 0, this.width, VIEWER_TOP_H, BG_BAR);
        g.fill(0, VIEWER_TOP_H - 1, this.width, VIEWER_TOP_H, BORDER_VIEWER);
        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        String toggleText = showMeta ? "§a● Metadata: ON" : "§7○ Metadata: OFF";
        viewerMetaToggleW = font.width(toggleText) + 12;
        viewerMetaToggleH = 18;
        viewerMetaToggleX = 8;
        viewerMetaToggleY = (VIEWER_TOP_H - viewerMetaToggleH) / 2;
        hoverViewerMetaToggle = isInBounds(mx, my, viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH);
        drawBtn(g, viewerMetaToggleX, viewerMetaToggleY, viewerMetaToggleW, viewerMetaToggleH, toggleText,
                hoverViewerMetaToggle, hoverViewerMetaToggle ? BORDER_HOVER : BORDER_IDLE);
        String fname = selectedImage != null ? selectedImage.getName() : "";
        fname = clipR(fname, this.width - 240);
        int fw = font.width(fname);
        g.text(font, fname, (this.width - fw) / 2, (VIEWER_TOP_H - 8) / 2, TEXT_PRIMARY);
        // Shows a one-based position in the filtered list, so 0-based index 4 of 12 reads "5 /
        // 12".
        String ctr = (selectedImageIndex + 1) + " / " + filteredScreenshots.length;
        int cw = font.width(ctr);
        g.text(font, ctr, this.width - 14 - cw, (VIEWER_TOP_H - 8) / 2, TEXT_MUTED);
    }

    private void renderViewerImage(GuiGraphicsExtractor g, int mx, int my) {
        boolean showMeta = ScreenshotGalleryConfig.getInstance().showMetadata;
        int infoH = showMeta ? VIEWER_INFO_H : 0;
        int areaY1 = VIEWER_TOP_H;
        int areaY2 = this.height - infoH - VIEWER_FOOTER_H;
        int areaH = areaY2 - areaY1;
        // Leaves 50 px on each side for the arrows and 6 px above and below. Without known
        // dimensions the image is assumed to be 16:9.
        int availW = this.width - 100, availH = areaH - 12;
        float aspect = 16f / 9f;
        if (selectedImage != null && imageWidthCache.containsKey(selectedImage) && imageHeightCache.containsKey(selectedImage))
            aspect = (float) imageWidthCache.get(selectedImage) / imageHeightCache.get(selectedImage);

        int imgH, imgW;
        // Fits the image inside the box. If the box is wider than the image ratio, height is the
        // limit; otherwise width is. For example, availW 400 and availH 188 with 16:9 give 188 px
        // tall and round(188 × 16/9) = 334 px wide.
        if ((float) availW / availH > aspect) {
            imgH = availH;
            imgW = Math.round(imgH * aspect);
        } else {
            imgW = availW;
            imgH = Math.round(imgW / aspect);
        }
        int imgX = (this.width - imgW) / 2, imgY = areaY1 + (areaH - imgH) / 2;
        g.fill(imgX - 1, imgY - 1, imgX + imgW + 1, imgY + imgH + 1, 0xFF222222);
        if (selectedImageId != null)
            g.blit(RenderPipelines.GUI_TEXTURED, selectedImageId, imgX, imgY, 0, 0, imgW, imgH, imgW, imgH);
        else {
            g.fill(imgX, imgY, imgX + imgW, imgY + imgH, BG_CARD);
            String ldg = "Loading...";
            g.text(font, ldg, imgX + (imgW - font.width(ldg)) / 2, imgY + imgH / 2 - 4, TEXT_MUTED);
        }

        // 36 px square arrows centred vertically in the image area, 12 px from each side edge.
        int arrowCY = areaY1 + areaH / 2;
        leftArrowX = 12;
        leftArrowY = arrowCY - 18;
        rightArrowX = this.width - 48;
        rightArrowY = arrowCY - 18;
        hoverLeftArrow = isInBounds(mx, my, leftArrowX, leftArrowY, 36, 36);
        hoverRightArrow = isInBounds(mx, my, rightArrowX, rightArrowY, 36, 36);
        renderNavArrow(g, leftArrowX, leftArrowY, "‹", hoverLeftArrow);
        renderNavArrow(g, rightArrowX, rightArrowY, "›", hoverRightArrow);
    }

    private void renderNavArrow(GuiGraphicsExtractor g, int x, int y, String ch, boolean hov) {
        g.fill(x, y, x + 36, y + 36, hov ? BG_BTN_HOVER : BG_BTN);
        drawBorder(g, x, y, 36, 36, hov ? BORDER_HOVER : 0xFF333333);
        int tx = x + (36 - font.width(ch)) / 2, ty = y + 14;
        g.text(font, ch, tx, ty, hov ? TEXT_PRIMARY : 0xFFAAAAAA);
    }

    private void renderViewerInfoBar(GuiGraphicsExtractor g, int mx, int my) {
        int iy = this.height - VIEWER_INFO_H - VIEWER_FOOTER_H;
        g.fill(0, iy, this.width, iy + VIEWER_INFO_H, BG_SCREEN);
        g.fill(0, iy, this.width, iy + 1, BORDER_VIEWER);

        // Seed bounds are reset every frame and set again only when a seed is drawn below, so the
        // click check never uses last frame's label.
        seedLabelY2 = -1;
        seedLabelX2 = -1;
        seedLabelY1 = -1;
        seedLabelX1 = -1;
        seedValue = 0;
        ScreenshotMetadata m = selectedImage != null ? metadataCache.get(selectedImage) : null;
        if (m == null) return;
        int pad = 14, row1Y = iy + 8, row2Y = iy + 22;
        String coords = String.format(Locale.ROOT, "X: %.2f  Y: %.2f  Z: %.2f", m.x, m.y, m.z);
        // The facing angles are appended only when either angle is non-zero.
        if (m.yaw != 0 || m.pitch != 0)
            coords += String.format("  ·  Yaw %.1f°  Pitch %.1f°", m.yaw, m.pitch);
        g.text(font, coords, pad, row1Y, ACCENT_GREEN);
        String dim = m.shortDimension() != null ? m.shortDimension() : "";
        String biome = m.shortBiome() != null ? m.shortBiome() : "";
        String world = m.worldName != null ? m.worldName : "";
        // Joins the non-empty parts among dimension, biome and world with dots. For example, a
        // missing biome gives "dim · world". The pill is hidden when all three are empty.
        String pill = dim + (biome.isEmpty() ? "" : " · " + biome) + (world.isEmpty() ? "" : " · " + world);
        if (!pill.isEmpty()) {
            int pw = font.width(pill) + 16, ph = 16;
            // Centres the 16 px pill in the top half of the 40 px bar, giving (20 - 16) / 2 = 2,
            // and never closer than 2 px to the bar's top.
            int px = this.width - pad - pw, py = iy + (VIEWER_INFO_H / 2 - ph) / 2;
            if (py < iy + 2) py = iy + 2;
            g.fill(px, py, px + pw, py + ph, BG_CARD);
            drawBorder(g, px, py, pw, ph, BORDER_IDLE);
            g.text(font, pill, px + 8, py + (ph - 8) / 2, TEXT_PRIMARY);
        }
        // A seed of 0 counts as absent and gets no label or click area.
        if (m.seed != 0) {
            String seedStr = "Seed: " + m.seed;
            int sw = font.width(seedStr);
            boolean seedHov = isInBounds(mx, my, pad - 2, row2Y - 2, sw + 4, 12);
            g.fill(pad - 3, row2Y - 2, pad + sw + 3, row2Y + 10, seedHov ? 0x33226622 : 0x22002200);
            g.text(font, seedStr, pad, row2Y, seedHov ? 0xFF88FF88 : 0xFF55AA55);
            seedLabelX1 = pad - 3;
            seedLabelY1 = row2Y - 2;
            seedLabelX2 = pad + sw + 3;
            seedLabelY2 = row2Y + 10;
            seedValue = m.seed;
        }
    }

    private void renderViewerFooterBar(GuiGraphicsExtractor g, int mx, int my) {
        int fy = this.height - VIEWER_FOOTER_H;
        g.fill(0, fy, this.width, this.height, BG_BAR);
        g.fill(0, fy, this.width, fy + 1, 0xFF222222);
        String lbl = "← Back to Gallery";
        backFooterW = font.width(lbl) + 20;
        backFooterH = 20;
        backFooterX = (this.width - backFooterW) / 2;
        backFooterY = fy + (VIEWER_FOOTER_H - backFooterH) / 2;
        hoverBackFooter = isInBounds(mx, my, backFooterX, backFooterY, backFooterW, backFooterH);
        drawBtn(g, backFooterX, backFooterY, backFooterW, backFooterH, lbl, hoverBackFooter,
                hoverBackFooter ? BORDER_HOVER : BORDER_IDLE);
    }

    private void renderViewerCtxMenu(GuiGraphicsExtractor g, int mx, int my) {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        boolean fav = selectedImage != null && cfg.favorites.contains(selectedImage.getName());
        boolean hasMeta = selectedImage != null && metadataCache.containsKey(selectedImage);
        String[] items = viewerCtxItems(fav);
        viewerCtxPanelW = ctxWidth(items);
        viewerCtxPanelX = clamp(viewerCtxX, 4, this.width - viewerCtxPanelW - 4);
        // Clamped below the 26 px viewer bar instead of the taller gallery header.
        viewerCtxPanelY = clamp(viewerCtxY, VIEWER_TOP_H + 2, this.height - CTX_H - 4);
        viewerCtxHoverIdx = hitCtx(mx, my, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW);
        // Here Copy /tp is the second item, so index 1 is greyed when there is no metadata.
        renderCtxPanel(g, items, viewerCtxPanelX, viewerCtxPanelY, viewerCtxPanelW, viewerCtxHoverIdx,
                new boolean[]{false, !hasMeta, false, false, false},
                new boolean[]{false, false, false, false, true});
    }

    private String[] viewerCtxItems(boolean fav) {
        return new String[]{"⎘ Copy Image", "⎘ Copy /tp", "✏ Rename",
                fav ? "★ Remove Favourite" : "★ Favourite", "Delete"};
    }

    private void renderRenameModal(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(0, 0, this.width, this.height, 0xBB000000);
        // The rename modal is centred, and mouseClicked recomputes the same origin to detect
        // clicks outside it.
        int dx = (this.width - RENAME_MODAL_W) / 2, dy = (this.height - RENAME_MODAL_H) / 2;
        g.fill(dx, dy, dx + RENAME_MODAL_W, dy + RENAME_MODAL_H, 0xFF1A1A1E);
        drawBorder(g, dx, dy, RENAME_MODAL_W, RENAME_MODAL_H, CTX_BORDER);
        String title = "✏ Rename Screenshot";
        g.text(font, title, dx + (RENAME_MODAL_W - font.width(title)) / 2, dy + 10, TEXT_PRIMARY);
        int fx = dx + 15, fy = dy + 32, fh = 20;
        renderRenameField(g, fx, fy, RENAME_FIELD_W, fh);
        String saveLbl = "✔ Save", canLbl = "✖ Cancel";
        int bw = 70, gap = 10;
        // Two 70 px buttons with a 10 px gap, centred, 10 px under the field. Their positions are
        // stored for mouseClicked.
        int bx1 = dx + RENAME_MODAL_W / 2 - bw - gap / 2, bx2 = bx1 + bw + gap, by = fy + fh + 10;
        boolean hSave = isInBounds(mx, my, bx1, by, bw, MODAL_BTN_H);
        g.fill(bx1, by, bx1 + bw, by + MODAL_BTN_H, hSave ? BG_BTN_HOVER : BG_BTN);
        drawBorder(g, bx1, by, bw, MODAL_BTN_H, hSave ? ACCENT_GREEN : BORDER_IDLE);
        g.text(font, saveLbl, bx1 + (bw - font.width(saveLbl)) / 2, by + 6, TEXT_PRIMARY);
        boolean hCanc = isInBounds(mx, my, bx2, by, bw, MODAL_BTN_H);
        drawBtn(g, bx2, by, bw, MODAL_BTN_H, canLbl, hCanc, hCanc ? BORDER_HOVER : BORDER_IDLE);
        String hint = "Enter to save  •  Esc to cancel";
        g.text(font, hint, dx + (RENAME_MODAL_W - font.width(hint)) / 2, dy + RENAME_MODAL_H - 14, TEXT_MUTED);
        renameConfBtnX = bx1;
        renameConfBtnY = by;
        renameConfBtnW = bw;
        renameCancBtnX = bx2;
        renameCancBtnY = by;
        renameCancBtnW = bw;
    }

    private void renderRenameField(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BG_SEARCH);
        drawBorder(g, x, y, w, h, BORDER_ACTIVE);
        int maxW = w - 12;
        String full = renameBuffer.toString();
        String preCursor = full.substring(0, Math.min(renameCursor, full.length()));
        int cursorPx = font.width(preCursor);
        // Keeps the cursor inside the field. Past the right edge, the view scrolls so the cursor
        // sits 4 px inside. Left of the view, it scrolls back to the cursor.
        if (cursorPx - renameScrollOff > maxW - 4) renameScrollOff = cursorPx - maxW + 4;
        if (cursorPx < renameScrollOff) renameScrollOff = Math.max(0, cursorPx);
        // Turns the pixel offset into a character count by summing glyph widths until they reach
        // renameScrollOff. Whole characters are skipped, so the text can start slightly past the
        // exact offset.
        int skip = 0;
        for (int skipped = 0; skip < full.length() && skipped < renameScrollOff; skip++)
            skipped += font.width(String.valueOf(full.charAt(skip)));
        String visible = clipR(full.substring(skip), maxW);
        int tx = x + 6, ty = y + (h - 8) / 2;
        // Ctrl+A is shown by highlighting the visible text, not the clipped-off part.
        if (renameAllSelected && !full.isEmpty()) {
            int selW = Math.min(font.width(visible), maxW);
            g.fill(tx - 1, ty - 1, tx + selW + 1, ty + 9, 0x554488FF);
        }
        g.text(font, visible, tx, ty, TEXT_PRIMARY);
        if ((System.currentTimeMillis() / 500) % 2 == 0) {
            // The caret is placed at its pixel offset minus the scroll, clamped into the field's
            // inner area.
            int cx2 = tx + (cursorPx - renameScrollOff);
            cx2 = Math.max(tx, Math.min(cx2, x + w - 6));
            g.fill(cx2, ty - 1, cx2 + 1, ty + 9, TEXT_PRIMARY);
        }
    }

    private void renderDeleteModal(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(0, 0, this.width, this.height, 0xBB000000);
        int mw = 280, mh = 100;
        int dx = (this.width - mw) / 2, dy = (this.height - mh) / 2;
        g.fill(dx, dy, dx + mw, dy + mh, 0xFF1A1A1E);
        drawBorder(g, dx, dy, mw, mh, CTX_BORDER);
        // The bulk title shows how many files will be removed. The single title names no file.
        String title = bulkDeleteConfirmOpen ? "Delete " + selectedImages.size() + " screenshots?" : "Delete screenshot?";
        g.text(font, title, dx + (mw - font.width(title)) / 2, dy + 12, TEXT_PRIMARY);
        String sub = "This cannot be undone.";
        g.text(font, sub, dx + (mw - font.width(sub)) / 2, dy + 26, TEXT_MUTED);
        int bw = 80, gap = 12;
        // Cancel sits left and Delete right, each 80 px with a 12 px gap, centred. The stored
        // bounds feed mouseClicked.
        delCancBtnX = dx + mw / 2 - bw - gap / 2;
        delCancBtnY = dy + 60;
        delCancBtnW = bw;
        delConfBtnX = delCancBtnX + bw + gap;
        delConfBtnY = dy + 60;
        delConfBtnW = bw;
        hoverDelCanc = isInBounds(mx, my, delCancBtnX, delCancBtnY, bw, 20);
        hoverDelConf = isInBounds(mx, my, delConfBtnX, delConfBtnY, bw, 20);
        drawBtn(g, delCancBtnX, delCancBtnY, bw, 20, "✖ Cancel", hoverDelCanc, hoverDelCanc ? BORDER_HOVER : BORDER_IDLE);
        g.fill(delConfBtnX, delConfBtnY, delConfBtnX + bw, delConfBtnY + 20, hoverDelConf ? BG_BTN_HOVER : BG_BTN);
        drawBorder(g, delConfBtnX, delConfBtnY, bw, 20, hoverDelConf ? ACCENT_RED : BORDER_IDLE);
        String delLbl = "✔ Delete";
        g.text(font, delLbl, delConfBtnX + (bw - font.width(delLbl)) / 2, delConfBtnY + 6, ACCENT_RED);
    }

    private void renderNotification(GuiGraphicsExtractor g, float delta) {
        if (notificationText == null) return;
        long elapsed = System.currentTimeMillis() - notificationTime;
        if (elapsed >= NOTIFICATION_VISIBLE_MS) {
            notificationText = null;
            return;
        }
        // Fades in over the first 200 ms, holds, then fades out over the last 500 ms. For example,
        // at 2750 ms alpha is 1 - 250/500 = 0.5.
        float alpha = elapsed < 200 ? elapsed / 200f : elapsed > 2500 ? 1f - (elapsed - 2500) / 500f : 1f;
        int a = (int) (alpha * 255);
        String text = notificationText.getString();
        int tw = font.width(text), cx = this.width / 2;
        // Sits 24 px above whichever footer is showing.
        int ny = selectedImage != null ? this.height - VIEWER_FOOTER_H - 24 : this.height - BOTTOM_BAR_HEIGHT - 24;
        g.fill(cx - tw / 2 - 10, ny - 4, cx + tw / 2 + 10, ny + 14, (int) (alpha * 200) << 24 | 0x00101010);
        g.text(font, text, cx - tw / 2, ny, (a << 24) | 0x00DDDDDD);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
        // Wheel scrolling applies only to the gallery grid with no context menu or bulk dialog
        // open. Anything else goes to the base screen.
        if (this.selectedImage != null || contextMenuFile != null || bulkDeleteConfirmOpen)
            return super.mouseScrolled(mouseX, mouseY, h, v);
        scrollVelocity -= (float) v * SCROLL_IMPULSE * 0.4f;
        // The target is set ahead of the current position along the new velocity, 8 times the
        // velocity, and clamped. One notch down from 0 gives a target of 144 px.
        targetScrollOffset = Math.max(0, Math.min(maxScrollOffset, currentScrollOffset + scrollVelocity * 8.0f));
        lastScrollTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // Button numbers are compared as they stand. isLeft and isRight decide every branch below.
        boolean isLeft = (event.button() == 1), isRight = (event.button() == 3);

        // Handlers are checked in priority order: delete dialog, rename modal, context menus,
        // viewer, header, footer, scrollbar, then grid. Each open overlay consumes the click so
        // nothing underneath reacts.
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) {
            if (isLeft) {
                if (isInBounds(mx, my, delConfBtnX, delConfBtnY, delConfBtnW, 20)) executeDelete();
                if (isInBounds(mx, my, delCancBtnX, delCancBtnY, delCancBtnW, 20)) cancelDelete();
            }
            return true;
        }

        if (isRenaming) {
            int dx = (this.width - RENAME_MODAL_W) / 2, dy = (this.height - RENAME_MODAL_H) / 2;
            if (isLeft) {
                if (isInBounds(mx, my, renameConfBtnX, renameConfBtnY, renameConfBtnW, MODAL_BTN_H)) {
                    finishRenaming();
                    return true;
                }
                if (isInBounds(mx, my, renameCancBtnX, renameCancBtnY, renameCancBtnW, MODAL_BTN_H)) {
                    cancelRenaming();
                    return true;
                }
                // A click outside the rename modal cancels the rename. Clicks inside it but not on
                // a button do nothing.
                if (!isInBounds(mx, my, dx, dy, RENAME_MODAL_W, RENAME_MODAL_H)) {
                    cancelRenaming();
                    return true;
                }
            }
            return true;
        }

        // Any click closes the grid context menu. It runs the item only if the click landed on
        // one.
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
                cfg.showMetadata = !cfg.showMetadata;
                cfg.save();
                return true;
            }
            if (isLeft && isInBounds(mx, my, leftArrowX, leftArrowY, 36, 36)) {
                navigateImage(-1);
                return true;
            }
            if (isLeft && isInBounds(mx, my, rightArrowX, rightArrowY, 36, 36)) {
                navigateImage(1);
                return true;
            }
            if (isLeft && isInBounds(mx, my, backFooterX, backFooterY, backFooterW, backFooterH)) {
                closeFullscreen();
                return true;
            }
            // Copies only when a seed label was drawn this frame, its bounds are set, and the seed
            // is non-zero.
            if (isLeft && seedLabelX1 >= 0 && isInBounds(mx, my, seedLabelX1, seedLabelY1, seedLabelX2 - seedLabelX1, seedLabelY2 - seedLabelY1) && seedValue != 0) {
                minecraft.keyboardHandler.setClipboard(String.valueOf(seedValue));
                showNotification("§f✔ Seed copied: " + seedValue);
                return true;
            }
            if (isRight) {
                viewerCtxOpen = true;
                viewerCtxX = (int) mx;
                viewerCtxY = (int) my;
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }

        if (my < HEADER_H) {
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
                    // Moves to the next sort mode and wraps around. Sorting happens in
                    // loadScreenshots, so the list is reloaded to apply it.
                    sortMode = SortMode.values()[(sortMode.ordinal() + 1) % SortMode.values().length];
                    loadScreenshots();
                    return true;
                }
                if (isInBounds(mx, my, searchFldX, searchFldY, searchFldW, 20)) {
                    setSearchFocused(true);
                    return true;
                }
                // A left click anywhere else in the header drops search focus. Header clicks never
                // fall through to the grid.
                setSearchFocused(false);
            }
            return true;
        }

        // Footer clicks are always consumed so they cannot hit thumbnails scrolled under the bar.
        if (my >= this.height - BOTTOM_BAR_HEIGHT) {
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

        // A click in the grid area always takes focus away from search.
        setSearchFocused(false);

        if (isLeft && maxScrollOffset > 0) {
            int trackX = this.width - SCROLLBAR_WIDTH - 3;
            int trackT = LIST_TOP + 10, trackB = this.height - GRID_BOTTOM_MARGIN - 4; // the track renderScrollbar draws
            // The hit area reaches 6 px left of the 3 px track, up to the right edge. The click
            // maps linearly to a scroll target; for example, track 50–250 clicked at 150 scrolls
            // to half of maxScrollOffset.
            if (mx >= trackX - 6 && mx <= this.width && my >= trackT && my <= trackB) {
                float clickRatio = (float) (my - trackT) / (trackB - trackT);
                targetScrollOffset = clickRatio * maxScrollOffset;
                lastScrollTime = System.currentTimeMillis();
                return true;
            }
        }

        File hovered = getHoveredFile(mx, my);
        if (hovered != null) {
            if (isRight) {
                contextMenuFile = hovered;
                contextMenuX = (int) mx;
                contextMenuY = (int) my;
                return true;
            }
            if (isLeft) {
                boolean ctrl = event.hasControlDown();
                // A plain click opens the viewer. Ctrl-click, or any click in select mode, toggles
                // selection instead, and only adding a file starts its shake.
                if (!ctrl && !selectMode) openFullscreen(hovered);
                else if (selectedImages.contains(hovered)) selectedImages.remove(hovered);
                else {
                    selectedImages.add(hovered);
                    animationManager.triggerShake(hovered);
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    // Key values are scancodes
    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        boolean ctrl = event.hasControlDown();

        // While renaming, every key is consumed, including the default branch. Typed characters
        // arrive through charTyped, not here.
        if (isRenaming) {
            switch (key) {
                case 40: // Enter
                case 88: // Keypad Enter
                    finishRenaming();
                    return true;
                case 41: // Escape
                    cancelRenaming();
                    return true;
                case 42: // Backspace
                    if (renameAllSelected) {
                        renameBuffer.setLength(0);
                        renameCursor = 0;
                        renameAllSelected = false;
                    } else if (renameCursor > 0) {
                        renameBuffer.deleteCharAt(renameCursor - 1);
                        renameCursor--;
                    }
                    return true;
                case 76: // Delete
                    if (renameAllSelected) {
                        renameBuffer.setLength(0);
                        renameCursor = 0;
                        renameAllSelected = false;
                    } else if (renameCursor < renameBuffer.length()) renameBuffer.deleteCharAt(renameCursor);
                    return true;
                case 80: // Left
                    renameAllSelected = false;
                    if (renameCursor > 0) renameCursor--;
                    return true;
                case 79: // Right
                    renameAllSelected = false;
                    if (renameCursor < renameBuffer.length()) renameCursor++;
                    return true;
                case 74: // Home
                    renameAllSelected = false;
                    renameCursor = 0;
                    return true;
                case 77: // End
                    renameAllSelected = false;
                    renameCursor = renameBuffer.length();
                    return true;
                default:
                    if (ctrl && key == 4) { // A
                        renameAllSelected = true;
                        renameCursor = renameBuffer.length();
                        return true;
                    }
                    if (ctrl && key == 25) { // V
                        String clip = minecraft.keyboardHandler.getClipboard();
                        if (clip != null && !clip.isEmpty()) {
                            if (renameAllSelected) {
                                renameBuffer.setLength(0);
                                renameCursor = 0;
                                renameAllSelected = false;
                            }
                            // Pasted text loses the same characters charTyped refuses, namely path
                            // separators, wildcard and quote symbols, and control characters,
                            // before it is inserted at the cursor.
                            String safe = clip.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
                            renameBuffer.insert(renameCursor, safe);
                            renameCursor += safe.length();
                        }
                        return true;
                    }
                    return true;
            }
        }

        // While a delete dialog is open, only Escape and Enter act, and every other key is
        // swallowed.
        if (deleteConfirmOpen || bulkDeleteConfirmOpen) {
            if (key == 41) { // Escape
                cancelDelete();
                return true;
            }
            if (key == 40 || key == 88) { // Enter, Keypad Enter
                executeDelete();
                return true;
            }
            return true;
        }

        // Escape closes one layer at a time: the grid menu, then the viewer menu, then the viewer,
        // then search focus, and only then the whole screen.
        if (key == 41) { // Escape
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
                setSearchFocused(false);
                return true;
            }
            minecraft.setScreenAndShow(this.parent);
            return true;
        }

        // Search editing is append-only: Backspace removes the last character and restarts the
        // debounce.
        if (searchFocused && key == 42) { // Backspace
            if (searchBuffer.length() > 0) {
                searchBuffer.deleteCharAt(searchBuffer.length() - 1);
                searchQuery = searchBuffer.toString();
                searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
            }
            return true;
        }

        if (selectedImage != null) {
            if (key == 80) { // Left
                navigateImage(-1);
                return true;
            }
            if (key == 79) { // Right
                navigateImage(1);
                return true;
            }
        }

        if (selectedImage == null && !searchFocused && filteredScreenshots.length > 0) {
            // Starting from no focus (-1) the move begins at 0, so the first Right goes to index 1
            // and the first Left stays at 0. Up and Down step by a full row, clamped to the list
            // ends.
            int cols = getColumns(), idx = Math.max(0, focusedGridIndex);
            boolean moved = false;
            if (key == 79) { // Right
                idx = Math.min(filteredScreenshots.length - 1, idx + 1);
                moved = true;
            }
            if (key == 80) { // Left
                idx = Math.max(0, idx - 1);
                moved = true;
            }
            if (key == 81) { // Down
                idx = Math.min(filteredScreenshots.length - 1, idx + cols);
                moved = true;
            }
            if (key == 82) { // Up
                idx = Math.max(0, idx - cols);
                moved = true;
            }
            if (moved) {
                focusedGridIndex = idx;
                scrollToFocused();
                return true;
            }
            if ((key == 40 || key == 88) && focusedGridIndex >= 0 && focusedGridIndex < filteredScreenshots.length) {
                openFullscreen(filteredScreenshots[focusedGridIndex]);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Rename input refuses control characters and the characters listed below. It inserts at
        // the cursor and replaces everything when select-all is active.
        char c = (char) event.codepoint();
        if (isRenaming) {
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
            if (!Character.isISOControl(c)) {
                searchBuffer.append(c);
                searchQuery = searchBuffer.toString();
                searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
            }
            return true;
        }
        return super.charTyped(event);
    }

    /**
     * If the file is not in the filtered list, the previous index is left as it was. init does not
     * reload the list because selectedImage is now set.
     */
    private void openFullscreen(File file) {
        selectedImage = file;
        selectedImageId = textureCache.get(file);
        for (int i = 0; i < filteredScreenshots.length; i++)
            if (filteredScreenshots[i].equals(file)) {
                selectedImageIndex = i;
                break;
            }
        init();
    }

    /**
     * init runs with selectedImage null, so the list is reloaded on every return to the gallery.
     */
    private void closeFullscreen() {
        selectedImage = null;
        selectedImageId = null;
        viewerCtxOpen = false;
        init();
    }

    private void navigateImage(int dir) {
        if (filteredScreenshots.length == 0) return;
        // Wraps at both ends: index 0 with dir -1 over 5 files gives (0 - 1 + 5) % 5 = 4.
        selectedImageIndex = (selectedImageIndex + dir + filteredScreenshots.length) % filteredScreenshots.length;
        selectedImage = filteredScreenshots[selectedImageIndex];
        selectedImageId = textureCache.get(selectedImage);
        // Starts a load on a cache miss. The id is picked up in extractRenderState once the
        // texture exists.
        if (selectedImageId == null) getOrLoadTexture(selectedImage);
        viewerCtxOpen = false;
        init();
    }

    /**
     * Moves the target only when the focused row is partly out of view, leaving a 4 px margin
     * above or below. A row already fully visible does not scroll.
     */
    private void scrollToFocused() {
        if (focusedGridIndex < 0 || filteredScreenshots.length == 0) return;
        int rowH = getThumbH() + getGap();
        int row = focusedGridIndex / getColumns();
        int itemT = GRID_TOP + row * rowH, itemB = itemT + getThumbH();
        int viewB = this.height - GRID_BOTTOM_MARGIN;
        if (itemT - currentScrollOffset < GRID_TOP)
            targetScrollOffset = Math.max(0, itemT - GRID_TOP - 4);
        else if (itemB - currentScrollOffset > viewB)
            targetScrollOffset = Math.min(maxScrollOffset, itemB - viewB + 4);
    }

    private void executeGalleryCtxItem(File file, int idx) {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
        switch (idx) {
            case 0:
                openFileInDesktop(file.getParentFile());
                break;
            case 1:
                minecraft.keyboardHandler.setClipboard(file.getAbsolutePath());
                showNotification("§f✔ Path copied");
                break;
            case 2:
                ScreenshotMetadata m = metadataCache.get(file);
                if (m != null) {
                    String cmd = String.format(Locale.ROOT, "/tp @s %.2f %.2f %.2f %.1f %.1f", m.x, m.y, m.z, m.yaw, m.pitch);
                    minecraft.keyboardHandler.setClipboard(cmd);
                    showNotification("§f✔ Copied: " + cmd);
                }
                break;
            case 3:
                // Set.remove returns true for an existing favourite, so one call both removes and
                // tells which way to toggle. The list is reloaded because favourites sort first.
                boolean wasFav = cfg.favorites.remove(file.getName());
                if (!wasFav) cfg.favorites.add(file.getName());
                cfg.save();
                showNotification(wasFav ? "§7★ Removed from Favourites" : "§e★ Added to Favourites");
                loadScreenshots();
                break;
            case 4:
                pendingDeleteFile = file;
                deleteConfirmOpen = true;
                bulkDeleteConfirmOpen = false;
                break;
        }
    }

    private void executeViewerCtxItem(int idx) {
        if (selectedImage == null) return;
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();

        switch (idx) {
            case 0:
                // Both callbacks hand the toast back to the client thread, since the copy can
                // finish on another thread.
                ImageUtils.copyImageToClipboard(
                        selectedImage,
                        () -> Minecraft.getInstance().execute(() ->
                                showNotification("§f✔ Copied to clipboard!")),
                        () -> Minecraft.getInstance().execute(() ->
                                showNotification("§c✘ Failed to copy image!"))
                );
                break;

            case 1:
                ScreenshotMetadata m = metadataCache.get(selectedImage);
                if (m != null) {
                    String cmd = String.format(Locale.ROOT, "/tp @s %.2f %.2f %.2f %.1f %.1f", m.x, m.y, m.z, m.yaw, m.pitch);
                    minecraft.keyboardHandler.setClipboard(cmd);
                    showNotification("§f✔ Copied: " + cmd);
                }
                break;

            case 2:
                startRenaming();
                break;

            case 3:
                boolean wasFav = cfg.favorites.remove(selectedImage.getName());
                if (!wasFav) cfg.favorites.add(selectedImage.getName());
                cfg.save();
                showNotification(wasFav ? "§7★ Removed from Favourites" : "§e★ Added to Favourites");
                loadScreenshots();
                break;

            case 4:
                // Unlike the grid path, the bulk flag is not reset here.
                pendingDeleteFile = selectedImage;
                deleteConfirmOpen = true;
                break;
        }
    }

    /**
     * Each file's in-flight texture load is cancelled before deletion so the callback discards the
     * image instead of caching a texture for a missing file.
     */
    private void executeDelete() {
        if (bulkDeleteConfirmOpen) {
            int count = selectedImages.size();
            for (File f : selectedImages) {
                cancelLoadingFuture(f);
                ScreenshotMetadata.deleteMetadata(minecraft.gameDirectory, f.getName());
                ImageUtils.deleteImage(f);
                metadataCache.remove(f);
            }
            selectedImages.clear();
            showNotification("§c✖ Deleted " + count + " screenshot" + (count == 1 ? "" : "s"));
            bulkDeleteConfirmOpen = false;
            loadScreenshots();
        } else if (pendingDeleteFile != null) {
            cancelLoadingFuture(pendingDeleteFile);
            ScreenshotMetadata.deleteMetadata(minecraft.gameDirectory, pendingDeleteFile.getName());
            ImageUtils.deleteImage(pendingDeleteFile);
            metadataCache.remove(pendingDeleteFile);
            showNotification("§c✖ Deleted " + pendingDeleteFile.getName());
            // When the deleted file is the one open in the viewer, closeFullscreen already starts
            // a reload. The following loadScreenshots then only queues one more pass.
            boolean wasFullscreen = selectedImage != null && selectedImage.equals(pendingDeleteFile);
            pendingDeleteFile = null;
            deleteConfirmOpen = false;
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
     * Toggles each selected file separately, so a mixed selection swaps states. The toast says
     * "Added" if at least one file was added.
     */
    private void bulkToggleFavourite() {
        ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();

        boolean anyAdded = false;
        for (File f : selectedImages) {
            if (!cfg.favorites.remove(f.getName())) {
                cfg.favorites.add(f.getName());
                anyAdded = true;
            }
        }

        cfg.save();
        showNotification(anyAdded ? "§e★ Added to Favourites" : "§7★ Removed from Favourites");
        selectedImages.clear();
        loadScreenshots();
    }

    /**
     * The edit starts from the name without its .png suffix, with the cursor at the end.
     */
    private void startRenaming() {
        if (selectedImage == null) return;
        setRenaming(true);
        renameBuffer.setLength(0);
        String name = selectedImage.getName();
        if (name.toLowerCase().endsWith(".png")) name = name.substring(0, name.length() - 4);
        renameBuffer.append(name);
        renameCursor = renameBuffer.length();
        renameAllSelected = false;
        renameScrollOff = 0;
        viewerCtxOpen = false;
    }

    private void cancelLoadingFuture(File file) {
        CompletableFuture<Void> future = loadingFutures.remove(file);
        if (future != null) future.cancel(true);
    }

    /**
     * A blank or whitespace-only name keeps the modal open with an error. Otherwise
     * ImageUtils.renameImage decides the final File, and returning the same File means nothing
     * changed.
     */
    private void finishRenaming() {
        if (!isRenaming) return;
        String newName = renameBuffer.toString().trim();
        if (newName.isEmpty()) {
            showNotification("§c✖ Name cannot be empty");
            return;
        }
        try {
            File renamed = ImageUtils.renameImage(selectedImage, newName);
            if (!renamed.equals(selectedImage)) {
                cancelLoadingFuture(selectedImage);
                ScreenshotMetadata.renameMetadata(minecraft.gameDirectory, selectedImage.getName(), renamed.getName());
                ScreenshotGalleryConfig cfg = ScreenshotGalleryConfig.getInstance();
                // The favourite moves to the new name only if the old name was a favourite, and
                // only then is the config saved.
                if (cfg.favorites.remove(selectedImage.getName())) {
                    cfg.favorites.add(renamed.getName());
                    cfg.save();
                }
                // All per-file caches are keyed by File, so the texture, size and metadata entries
                // move under the renamed File to avoid reloading them.
                Identifier id = textureCache.remove(selectedImage);
                if (id != null) textureCache.put(renamed, id);
                Integer w = imageWidthCache.remove(selectedImage), h = imageHeightCache.remove(selectedImage);
                if (w != null && h != null) {
                    imageWidthCache.put(renamed, w);
                    imageHeightCache.put(renamed, h);
                }
                ScreenshotMetadata m = metadataCache.remove(selectedImage);
                if (m != null) metadataCache.put(renamed, m);
                selectedImage = renamed;
                selectedImageId = textureCache.get(renamed);
                setRenaming(false);
                renameBuffer.setLength(0);
                loadScreenshots();
                showNotification("§f✔ Renamed to " + renamed.getName());
            } else {
                setRenaming(false);
                renameBuffer.setLength(0);
            }
        } catch (Exception e) {
            LOGGER.error("Rename failed", e);
            showNotification("§c✖ Rename failed — check file permissions");
            setRenaming(false);
            renameBuffer.setLength(0);
        }
    }

    private void cancelRenaming() {
        setRenaming(false);
        renameBuffer.setLength(0);
    }

    /**
     * Works out the cell from the row index instead of scanning. Clicks in the gap between rows or
     * columns return null, as does a cell past the end of the last row.
     */
    private File getHoveredFile(double mx, double my) {
        if (my < GRID_TOP || my > this.height - GRID_BOTTOM_MARGIN) return null;
        if (rowFirstIndex == null || cachedColumns != getColumns()) rebuildSpatialIndex();
        int cellW = getThumbW(), cellH = getThumbH(), cols = getColumns(), gap = getGap(), startX = getSidePad();
        int rowH = cellH + gap;
        // Adds the scroll offset to reach content coordinates. For example, row height 62 and a
        // click 130 px into content lands in row 2.
        int relY = (int) my - GRID_TOP + (int) currentScrollOffset, row = relY / rowH;
        if (row < 0 || row >= rowFirstIndex.length) return null;
        int rowY = GRID_TOP + row * rowH - (int) currentScrollOffset;
        if (my < rowY || my > rowY + cellH) return null;
        int col = ((int) mx - startX) / (cellW + gap);
        if (col < 0 || col >= cols) return null;
        int colX = startX + col * (cellW + gap);
        if (mx < colX || mx >= colX + cellW) return null;
        int idx = rowFirstIndex[row] + col;
        return idx < filteredScreenshots.length ? filteredScreenshots[idx] : null;
    }

    private void showNotification(String text) {
        this.notificationText = Component.literal(text);
        this.notificationTime = System.currentTimeMillis();
    }

    private void openFileInDesktop(File file) {
        if (file != null) Blaze3D.openPath(file.toPath());
    }

    /**
     * Returns a cached id right away. Otherwise it starts at most one load per file and returns
     * null, and the texture shows up in textureCache later.
     */
    private Identifier getOrLoadTexture(File file) {
        if (textureCache.containsKey(file)) return textureCache.get(file);
        if (loadingFutures.containsKey(file)) return null;

        // The placeholder stored in loadingFutures marks this load. Cancelling it or removing it
        // from the map tells the callback to drop the result.
        CompletableFuture<Void> placeholder = new CompletableFuture<>();
        loadingFutures.put(file, placeholder);

        CompletableFuture<Void> future = ImageUtils.loadNativeImageAsync(file)
                .thenAcceptAsync(img -> {
                    // closed meanwhile, or the load was cancelled (file deleted or renamed)
                    if (minecraft.gui.screen() != GalleryScreen.this || loadingFutures.get(file) != placeholder) {
                        if (img != null) img.close();
                        return;
                    }
                    if (img != null) {
                        imageWidthCache.put(file, img.getWidth());
                        imageHeightCache.put(file, img.getHeight());
                        // At the limit, evicts the least recently used entry, skipping the texture
                        // the viewer is showing, and releases its GPU texture from the texture
                        // manager.
                        if (textureCache.size() >= MAX_TEXTURES) {
                            File eldest = null;
                            for (Map.Entry<File, Identifier> entry : textureCache.entrySet()) {
                                if (selectedImageId == null || !entry.getValue().equals(selectedImageId)) {
                                    eldest = entry.getKey();
                                    break;
                                }
                            }
                            if (eldest != null) {
                                Identifier evicted = textureCache.remove(eldest);
                                loadingFutures.remove(eldest);
                                if (evicted != null && minecraft.getTextureManager() != null)
                                    minecraft.getTextureManager().release(evicted);
                            }
                        }
                        DynamicTexture tex = new DynamicTexture(() -> "gallery_" + file.getName(), img);
                        Identifier id = Identifier.fromNamespaceAndPath(
                                "screenshotgallery", "gallery_" + UUID.randomUUID().toString().substring(0, 8));
                        minecraft.getTextureManager().register(id, tex);
                        tex.upload();
                        textureCache.put(file, id);
                    }
                    loadingFutures.remove(file);
                    placeholder.complete(null);
                }, minecraft);

        // A failed decode clears the in-flight entry so a later call can retry, and fails the
        // placeholder.
        future.exceptionally(ex -> {
            loadingFutures.remove(file);
            placeholder.completeExceptionally(ex);
            return null;
        });
        return null;
    }

    @Override
    public void removed() {
        super.removed();
        if (textInputActive) {
            textInputActive = false;
            if (minecraft != null) minecraft.onTextInputFocusChange(this, false);
        }
        for (CompletableFuture<Void> f : loadingFutures.values()) f.cancel(true);
        loadingFutures.clear();
        if (minecraft != null && minecraft.getTextureManager() != null)
            for (Identifier id : textureCache.values()) minecraft.getTextureManager().release(id);
        textureCache.clear();
        imageWidthCache.clear();
        imageHeightCache.clear();
        animationManager.clear();
        LOGGER.debug("GalleryScreen removed — released all cached GL textures");
    }

    private void drawBtn(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, boolean hov, int border) {
        g.fill(x, y, x + w, y + h, hov ? BG_BTN_HOVER : BG_BTN);
        drawBorder(g, x, y, w, h, border);
        g.text(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, TEXT_PRIMARY);
    }

    private void drawBorder(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private boolean isInBounds(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Drops characters from the end until the text plus ".." fits. At least one character is
     * always kept, so very narrow widths can still overflow.
     */
    private String clipR(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        while (s.length() > 1 && font.width(s + "..") > maxW) s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    /**
     * Binary search for the smallest start index whose suffix fits in maxW. The result is the
     * longest visible tail with no ellipsis.
     */
    private String clipL(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        int low = 0, high = s.length() - 1, ans = s.length() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (font.width(s.substring(mid)) <= maxW) {
                ans = mid;
                high = mid - 1;
            } else low = mid + 1;
        }
        return s.substring(ans);
    }
}
