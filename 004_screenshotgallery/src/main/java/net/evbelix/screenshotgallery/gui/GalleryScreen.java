/*
 * Shows the PNG files in the game's screenshots folder as a scrollable grid of thumbnails, and
 * switches to a single enlarged image when one is opened. loadScreenshots lists the files, reads
 * their metadata and sorts them on a background thread, then hands the results to the client
 * thread. There they are filtered by the search text, the scroll bounds are recomputed and
 * thumbnail loads are queued nearest the viewport first. Each frame advances the search debounce
 * and the scroll physics, draws the grid or the single image, and picks up textures once their
 * asynchronous loads land in a size-bounded LRU cache. Whether selectedImage is set decides which
 * widget set init builds, and most actions call init again so the buttons match the new state.
 */
package net.evbelix.screenshotgallery.gui;

import com.mojang.blaze3d.platform.InputConstants;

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
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalleryScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(GalleryScreen.class);

    /**
     * Screen restored by the Back buttons and by the last level of Escape.
     */
    private final Screen parent;
    /**
     * A non-null selectedImage puts the screen in fullscreen mode, and init builds the fullscreen
     * buttons.
     */
    private File selectedImage = null;
    /**
     * Stays null while the selected image's texture is still loading; each frame tries to fill it
     * from getOrLoadTexture.
     */
    private Identifier selectedImageId = null;
    /**
     * Position in allScreenshots, not in the filtered list, so fullscreen navigation and the "n /
     * total" counter cover every file whatever the search text.
     */
    private int selectedImageIndex = -1;

    /**
     * Replaced only inside client-thread tasks queued by loadScreenshots, so render and input code
     * never see a half-sorted array.
     */
    private File[] allScreenshots = new File[0];
    /**
     * Either the same array as allScreenshots, when the query is blank, or a subset of it in the
     * same order.
     */
    private File[] filteredScreenshots = new File[0];

    /**
     * Filled wholesale after each listing; a file without a metadata record simply has no entry.
     */
    private final Map<File, ScreenshotMetadata> metadataCache = new HashMap<>();
    /**
     * A non-empty set replaces the single Back button with the Delete, Favorite and Back row in
     * initGallery.
     */
    private final Set<File> selectedImages = new HashSet<>();
    private boolean selectMode = false;

    /**
     * Index into filteredScreenshots of the keyboard-focused cell, or -1 for none; applyFilter
     * clamps it when the list shrinks.
     */
    private int focusedGridIndex = -1;

    /**
     * Shown for NOTIFICATION_VISIBLE_MS counted from notificationTime, and set to null again by
     * renderNotification once that time has passed.
     */
    private Component notificationText = null;
    private long notificationTime = 0;
    private static final long NOTIFICATION_VISIBLE_MS = 3000;

    // Search
    private EditBox searchBox;
    private String searchQuery = "";
    /**
     * Reset to SEARCH_DEBOUNCE_FRAMES on every keystroke and counted down once per frame, so a
     * burst of typing triggers one filter pass, two frames after the last key.
     */
    private int searchDebounceFrames = 0;
    private static final int SEARCH_DEBOUNCE_FRAMES = 2;

    // Sort
    private enum SortMode {
        /**
         * The sort button cycles through these in declaration order, and label is the text shown
         * on that button.
         */
        DATE_DESC("Newest First"), DATE_ASC("Oldest First"),
        NAME_ASC("A-Z"), NAME_DESC("Z-A");
        final String label;

        SortMode(String l) {
            label = l;
        }
    }

    private SortMode sortMode = SortMode.DATE_DESC;
    private Button sortButton;

    // Layout constants
    private static final int LIST_TOP = 44;
    /**
     * BOTTOM_BAR_HEIGHT bounds drawing, hovering and hit tests, while FOOTER_MARGIN only sets the
     * view height used for the scroll limits.
     */
    private static final int BOTTOM_BAR_HEIGHT = 44;
    private static final int FOOTER_MARGIN = 50;

    // ── Colori accent ────────────────────────────────────────────────────────
    private static final int ACCENT_CYAN   = 0xFF7EE8FC;
    private static final int ACCENT_GOLD   = 0xFFD4A840;
    private static final int COLOR_BORDER_IDLE  = 0xFF2A2A2A;
    private static final int COLOR_BORDER_HOVER = 0xFF888888;
    private static final int COLOR_CARD_BG      = 0xFF141314;
    /**
     * All colours are ARGB with alpha in the top byte; GLASS_LINE has alpha 0x18, so it draws as a
     * faint white hairline.
     */
    private static final int GLASS_BG    = 0xE0101010;
    private static final int GLASS_LINE  = 0x18FFFFFF;

    /**
     * Clamped to at least 1, so a zero or negative setting can never cause a division by zero in
     * the row and column maths.
     */
    private int getColumns() {
        return Math.max(1, ScreenshotGalleryConfig.getInstance().getColumns());
    }

    private int getGap()         { return 14; }
    private int getSidePadding() { return 12; }

    /**
     * Splits the width left after both side paddings and the gaps between columns; for example,
     * width 400 with 4 columns gives (400 - 24 - 42) / 4 = 83, with integer division dropping the
     * remainder.
     */
    private int getThumbWidth() {
        return (this.width - (getSidePadding() * 2) - (getGap() * (getColumns() - 1))) / getColumns();
    }

    /**
     * Keeps thumbnails at 16:9; an 83-pixel width gives 83 * 9 / 16 = 46 pixels.
     */
    private int getThumbHeight() { return (getThumbWidth() * 9) / 16; }

    // ── Cache e LRU ──────────────────────────────────────────────────────────
    private static final int MAX_TEXTURES = 40;
    /**
     * One entry per file whose decode and upload is still pending; its presence stops a second
     * load of the same file from starting.
     */
    private final Map<File, CompletableFuture<Void>> loadingFutures = new HashMap<>();
    /**
     * The access-ordered LinkedHashMap moves an entry to the end on get and put, so the eldest
     * entry is the least recently used. Each put that pushes the size past MAX_TEXTURES evicts it:
     * any pending load for that file is cancelled and its texture released from the texture
     * manager before the entry is dropped.
     */
    private final Map<File, Identifier> textureCache = new LinkedHashMap<>(MAX_TEXTURES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<File, Identifier> eldest) {
            if (this.size() > MAX_TEXTURES) {
                CompletableFuture<Void> inflight = loadingFutures.remove(eldest.getKey());
                if (inflight != null) inflight.cancel(true);
                if (minecraft != null && minecraft.getTextureManager() != null)
                    minecraft.getTextureManager().release(eldest.getValue());
                return true;
            }
            return false;
        }
    };
    /**
     * Pixel sizes recorded when an image is decoded, used only to give the fullscreen view the
     * right aspect ratio.
     */
    private final Map<File, Integer> imageWidthCache  = new HashMap<>();
    private final Map<File, Integer> imageHeightCache = new HashMap<>();

    // ── Animazioni ───────────────────────────────────────────────────────────
    private final AnimationManager animationManager = new AnimationManager();

    // ── SCROLL FISICO ────────────────────────────────────────────────────────
    private float currentScrollOffset = 0f;
    /**
     * The lerp in renderGalleryView moves currentScrollOffset towards targetScrollOffset, while
     * scrollVelocity adds momentum that decays on every frame.
     */
    private float targetScrollOffset  = 0f;
    private float scrollVelocity      = 0f;

    /**
     * Velocity is multiplied by 0.85 each frame, so 10 becomes 8.5 and then about 7.2. Each wheel
     * notch adds SCROLL_IMPULSE * 0.4 = 18.
     */
    private static final float SCROLL_FRICTION = 0.85f;
    private static final float SCROLL_IMPULSE  = 45.0f;

    /**
     * Recomputed in applyFilter; 0 means the content fits and no scrollbar is drawn.
     */
    private int maxScrollOffset = 0;

    // ── SCROLLBAR ────────────────────────────────────────────────────────────
    private float scrollbarAlpha    = 0f;
    /**
     * The scrollbar fades in while less than SCROLLBAR_FADE_MS has passed since the last wheel
     * scroll or track click.
     */
    private long  lastScrollTime    = 0;
    private static final long  SCROLLBAR_FADE_MS   = 1500;
    private static final int   SCROLLBAR_WIDTH      = 3;

    // ── Spatial index ────────────────────────────────────────────────────────
    private int[] rowFirstIndex;
    /**
     * Column count rowFirstIndex was built for; getHoveredFile rebuilds the index when the
     * configured column count differs from it.
     */
    private int cachedColumns = -1;

    // ── Rinomina ─────────────────────────────────────────────────────────────
    private EditBox renameField;
    /**
     * While true, Enter commits the rename field, Escape cancels it, and the arrow keys no longer
     * change images.
     */
    private boolean isRenaming = false;

    // ── Seed ─────────────────────────────────────────────────────────────────
    private int  seedLabelX1 = -1, seedLabelY1 = -1, seedLabelX2 = -1, seedLabelY2 = -1;
    /**
     * Hit box of the seed label drawn in the last fullscreen frame; -1 coordinates or a zero
     * seedValue mean there is nothing to click.
     */
    private long seedValue   = 0;

    // ── Mouse tracking ───────────────────────────────────────────────────────
    private int lastMouseX, lastMouseY;

    public GalleryScreen(Screen parent) {
        super(Component.literal("Screenshot Gallery"));
        this.parent = parent;
    }

    /**
     * Runs when the screen opens or is resized, and is called again after every state change, so
     * widgets are rebuilt from the current fields each time.
     */
    @Override
    protected void init() {
        if (selectedImage != null) initFullscreen();
        else                       initGallery();
    }

    private void initGallery() {
        this.clearWidgets();

        // The bottom buttons sit 28 pixels above the bottom edge, inside the bottom glass bar.
        int center  = this.width / 2;
        int bottomY = this.height - 28;

        this.addRenderableWidget(
            Button.builder(Component.literal("Folder"), b ->
                openFileInDesktop(new File(minecraft.gameDirectory, "screenshots")))
            .bounds(15, 10, 60, 20).build());

        // Leaving select mode clears the selection, and init then rebuilds the bottom row to
        // match.
        this.addRenderableWidget(
            Button.builder(Component.literal(selectMode ? "Select: ON" : "Select Mode"), b -> {
                selectMode = !selectMode;
                b.setMessage(Component.literal(selectMode ? "Select: ON" : "Select Mode"));
                if (!selectMode) selectedImages.clear();
                this.init();
            }).bounds(80, 10, 100, 20).build());

        // Refilled from searchQuery because init clears and rebuilds all widgets, which would
        // otherwise lose the typed text.
        searchBox = new EditBox(this.font, center - 80, 10, 160, 20, Component.literal("Search..."));
        searchBox.setValue(searchQuery);
        // The responder only records the text and starts the debounce; filtering happens later, in
        // the render loop.
        searchBox.setResponder(text -> {
            searchQuery = text;
            searchDebounceFrames = SEARCH_DEBOUNCE_FRAMES;
        });
        searchBox.setHint(Component.literal("§8Search..."));
        this.addRenderableWidget(searchBox);

        // Cycles DATE_DESC → DATE_ASC → NAME_ASC → NAME_DESC → DATE_DESC, then reloads, because
        // sorting happens only inside loadScreenshots.
        sortButton = Button.builder(Component.literal(sortMode.label), b -> {
            sortMode = SortMode.values()[(sortMode.ordinal() + 1) % SortMode.values().length];
            b.setMessage(Component.literal(sortMode.label));
            loadScreenshots();
        }).bounds(this.width - 115, 10, 100, 20).build();
        this.addRenderableWidget(sortButton);

        // With centre c, startX is c - 130: Delete spans c-130..c-30 at 100 wide, Favorite spans
        // c-20..c+60, and Back spans c+70..c+150.
        if (!selectedImages.isEmpty()) {
            int btnW  = 80;
            int gap   = 10;
            int total = (btnW * 3) + (gap * 2);
            int startX = center - (total / 2);
            this.addRenderableWidget(
                Button.builder(Component.literal("Delete (" + selectedImages.size() + ")"), b -> confirmBulkDelete())
                .bounds(startX, bottomY, btnW + 20, 20).build());
            this.addRenderableWidget(
                Button.builder(Component.literal("Favorite"), b -> { bulkToggleFavorite(); this.init(); })
                .bounds(startX + (btnW + 20) + gap, bottomY, btnW, 20).build());
            // Clears the selection before leaving, so it does not carry over if the same screen
            // instance is shown again.
            this.addRenderableWidget(
                Button.builder(Component.literal("Back"), b -> { selectedImages.clear(); minecraft.setScreen(parent); })
                .bounds(startX + (btnW + 20) + gap + btnW + gap, bottomY, btnW, 20).build());
        } else {
            this.addRenderableWidget(
                Button.builder(Component.literal("Back"), b -> minecraft.setScreen(parent))
                .bounds(center - 50, bottomY, 100, 20).build());
        }
        // Every gallery init rescans the folder, including inits triggered by toggling select mode
        // or selecting a thumbnail.
        loadScreenshots();
    }

    /**
     * Five 70-pixel buttons placed edge to edge starting 175 pixels left of centre, so the
     * 350-pixel row is centred.
     */
    private void initFullscreen() {
        this.clearWidgets();
        int buttonY = this.height - 30;
        int center  = this.width / 2;
        int startX  = center - 175;

        this.addRenderableWidget(Button.builder(Component.literal("Back"), b -> closeFullscreen())
            .bounds(startX, buttonY, 70, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Copy"), b -> {
            ImageUtils.copyImageToClipboard(selectedImage);
            showNotification("§f✔ Copied to Clipboard!");
        }).bounds(startX + 70, buttonY, 70, 20).build());

        // Copy TP is disabled when the image has no metadata at the time init runs; the click
        // handler looks the metadata up again before using it.
        ScreenshotMetadata tpMeta = selectedImage != null ? metadataCache.get(selectedImage) : null;
        Button tpBtn = Button.builder(Component.literal("Copy TP"), b -> {
            ScreenshotMetadata m = metadataCache.get(selectedImage);
            if (m != null) {
                // Coordinates are rounded with Math.round, so x 10.6 becomes 11 and -3.5 becomes
                // -3.
                String cmd = "/tp " + Math.round(m.x) + " " + Math.round(m.y) + " " + Math.round(m.z);
                minecraft.keyboardHandler.setClipboard(cmd);
                showNotification("§f✔ Copied: " + cmd);
            }
        }).bounds(startX + 140, buttonY, 70, 20).build();
        if (tpMeta == null) tpBtn.active = false;
        this.addRenderableWidget(tpBtn);

        this.addRenderableWidget(Button.builder(Component.literal("Delete"), b -> confirmDelete())
            .bounds(startX + 210, buttonY, 70, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Rename"), b -> startRenaming())
            .bounds(startX + 280, buttonY, 70, 20).build());
    }

    /**
     * Snapshots the inputs, then lists, reads metadata and sorts on a background thread, and
     * publishes everything in a single client-thread task. Calls return at once, and each
     * completed run overwrites the previous listing.
     */
    private synchronized void loadScreenshots() {
        // Favourites and sort order as they are now: the sort below runs on another thread
        final Set<String> favorites = new HashSet<>(ScreenshotGalleryConfig.getInstance().favorites);
        // The sort mode is copied, so a button click during a running sort cannot change the
        // comparator midway.
        final SortMode mode = sortMode;
        CompletableFuture.runAsync(() -> {
            File dir = new File(minecraft.gameDirectory, "screenshots");
            if (!dir.exists() || !dir.isDirectory()) {
                // A missing folder is published as an empty list through the same client-thread
                // path, so the grid shows its empty state.
                minecraft.execute(() -> { allScreenshots = new File[0]; metadataCache.clear(); applyFilter(); });
                return;
            }

            // Matches ".png" at the end of the name in any letter case; listFiles returns null on
            // an I/O error, and that case is treated as an empty folder.
            File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".png"));
            if (files == null) files = new File[0];

            // Metadati letti una volta per file, fuori dal thread di rendering.
            Map<File, ScreenshotMetadata> freshMeta = new HashMap<>();
            // Files whose metadata lookup returns null get no entry, and the later cache lookups
            // then return null for them.
            for (File f : files) {
                ScreenshotMetadata m = ScreenshotMetadata.getMetadata(minecraft.gameDirectory, f.getName());
                if (m != null) freshMeta.put(f, m);
            }

            // Favourites sort ahead of everything else, and the chosen mode orders each group. For
            // example, with favourites {b.png} and NAME_ASC, a.png, b.png and c.png sort as b, a,
            // c.
            Arrays.sort(files, (a, b) -> {
                boolean fa = favorites.contains(a.getName()), fb = favorites.contains(b.getName());
                if (fa != fb) return fa ? -1 : 1;
                return switch (mode) {
                    case DATE_DESC -> Long.compare(b.lastModified(), a.lastModified());
                    case DATE_ASC  -> Long.compare(a.lastModified(), b.lastModified());
                    case NAME_ASC  -> a.getName().compareToIgnoreCase(b.getName());
                    case NAME_DESC -> b.getName().compareToIgnoreCase(a.getName());
                };
            });

            final File[] sorted = files;
            // Runs on the client thread, where render and input read these fields. Animation state
            // for files that are gone is dropped, and the open image's index is looked up again
            // because the order may have changed.
            minecraft.execute(() -> {
                allScreenshots = sorted;
                metadataCache.clear();
                metadataCache.putAll(freshMeta);
                animationManager.retainOnly(new HashSet<>(Arrays.asList(allScreenshots)));
                if (selectedImage != null)
                    for (int i = 0; i < allScreenshots.length; i++)
                        if (allScreenshots[i].equals(selectedImage)) { selectedImageIndex = i; break; }
                applyFilter();
            });
        });
    }

    /**
     * Matches the query as a case-insensitive substring of the file name after trimming, then
     * recomputes everything that depends on the visible list.
     */
    private void applyFilter() {
        String q = searchQuery.trim().toLowerCase();
        filteredScreenshots = q.isEmpty() ? allScreenshots :
            Arrays.stream(allScreenshots).filter(f -> f.getName().toLowerCase().contains(q)).toArray(File[]::new);

        int cols        = getColumns();
        // Ceiling division: 10 files in 4 columns give (10 + 3) / 4 = 3 rows, each thumbHeight +
        // gap + 10 pixels tall.
        int rowCount    = (filteredScreenshots.length + cols - 1) / cols;
        int contentH    = rowCount * (getThumbHeight() + getGap() + 10);
        // For example, rows 70 pixels tall and 3 rows give contentH 210; a height of 240 gives
        // viewH 240 - 44 - 50 = 146, so maxScrollOffset is 64.
        int viewH       = this.height - LIST_TOP - FOOTER_MARGIN;
        maxScrollOffset = Math.max(0, contentH - viewH);
        // Only the target is clamped here; renderGalleryView clamps currentScrollOffset on the
        // next frame.
        targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);

        rebuildSpatialIndex();
        // An empty list sets the focus to -1, meaning nothing is focused.
        if (focusedGridIndex >= filteredScreenshots.length) focusedGridIndex = filteredScreenshots.length - 1;

        scheduleViewportPriorityLoads();
    }

    private void rebuildSpatialIndex() {
        int cols = getColumns();
        int rows = (filteredScreenshots.length + cols - 1) / cols;
        rowFirstIndex = new int[rows];
        for (int r = 0; r < rows; r++) rowFirstIndex[r] = r * cols;
        cachedColumns = cols;
    }

    /**
     * Orders the filtered files by the distance between each row's centre and the middle of the
     * view, then starts a load for every file that is neither cached nor pending. Cells nearest
     * what the user sees start loading first, though the loads may finish in any order.
     */
    private void scheduleViewportPriorityLoads() {
        int cellH           = getThumbHeight() + getGap() + 10;
        int viewportCenter  = (int) currentScrollOffset + (this.height - LIST_TOP) / 2;
        int cols            = getColumns();
        List<File> ordered  = new ArrayList<>(Arrays.asList(filteredScreenshots));
        ordered.sort((a, b) -> {
            int idxA = indexOf(filteredScreenshots, a), idxB = indexOf(filteredScreenshots, b);
            int centerA = LIST_TOP + (idxA / cols) * cellH + cellH / 2;
            int centerB = LIST_TOP + (idxB / cols) * cellH + cellH / 2;
            return Integer.compare(Math.abs(centerA - viewportCenter), Math.abs(centerB - viewportCenter));
        });
        for (File f : ordered)
            if (!textureCache.containsKey(f) && !loadingFutures.containsKey(f)) getOrLoadTexture(f);
    }

    /**
     * Compares with equals and returns -1 when the file is absent.
     */
    private static int indexOf(File[] arr, File f) {
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(f)) return i;
        return -1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Decrements the counter and filters only on the frame it reaches zero; while the counter
        // is 0 nothing happens.
        if (searchDebounceFrames > 0 && --searchDebounceFrames == 0) applyFilter();

        graphics.fill(0, 0, this.width, this.height, 0xD00A0A0F);
        // Stored for the seed-label hover test, which runs inside renderFullscreenView.
        lastMouseX = mouseX; lastMouseY = mouseY;

        // Pick up the texture once it has finished loading, and load it again once it was released
        if (selectedImage != null && selectedImageId == null) selectedImageId = getOrLoadTexture(selectedImage);

        // Fullscreen draws the grid first with mouse -1,-1 so no thumbnail reacts to hover behind
        // the dark overlay, while scroll physics keep running. Until the selected texture arrives,
        // the else branch draws the plain gallery under the fullscreen buttons.
        if (selectedImage != null && selectedImageId != null) {
            renderGalleryView(graphics, -1, -1, delta);
            graphics.fill(0, 0, this.width, this.height, 0xCC000000);
            renderFullscreenView(graphics, mouseX, mouseY, delta);
        } else {
            renderGalleryView(graphics, mouseX, mouseY, delta);
            renderGalleryTitle(graphics);
            renderScrollbar(graphics);
        }
        // Widgets are drawn after the custom content so buttons sit above the glass bars, and the
        // notification is drawn last so it appears above everything.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        renderNotification(graphics, delta);
    }

    /** Titolo in cima al gallery view, sopra la glass top bar */
    private void renderGalleryTitle(GuiGraphicsExtractor graphics) {
        // The count is taken from the filtered list, so it reflects the current search.
        String title = "Gallery (" + filteredScreenshots.length + ")";
        int cx = this.width / 2;
        int ty = 16;
        int tw = this.font.width(title);
        graphics.text(this.font, title, cx - tw / 2, ty, 0xFFCCCCCC);
        // Linea decorativa sotto il titolo
        graphics.fill(cx - 40, ty + 13, cx + 40, ty + 14, GLASS_LINE);
    }

    // ── GALLERY VIEW ─────────────────────────────────────────────────────────

    private void renderGalleryView(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Momentum first: the velocity decays and is added to the offset, then the offset eases
        // towards the target.
        scrollVelocity      *= SCROLL_FRICTION;
        currentScrollOffset += scrollVelocity;

        // The easing factor scales with delta and is capped at 3x. At delta * 60 = 1 it is 0.18,
        // so an offset of 0 with a target of 100 moves to 18; the largest step is 0.54 of the
        // remaining gap.
        float lerpT = 0.18f * Math.min(delta * 60f, 3f);
        currentScrollOffset += (targetScrollOffset - currentScrollOffset) * lerpT;
        // Clamped to [0, maxScrollOffset] after both the momentum and the easing have been
        // applied.
        currentScrollOffset  = Math.max(0f, Math.min(maxScrollOffset, currentScrollOffset));

        if (filteredScreenshots == null || filteredScreenshots.length == 0) {
            renderEmptyState(graphics);
            renderGlassBars(graphics); // <-- disegna le glass bar anche nel vuoto
            return;
        }

        int cellW  = getThumbWidth();
        int cellH  = getThumbHeight();
        int gap    = getGap();
        int startX = getSidePadding();
        Set<String> favorites = ScreenshotGalleryConfig.getInstance().favorites;

        // Cell i sits at row i / cols and column i % cols; with 4 columns, index 5 is row 1,
        // column 1.
        for (int i = 0; i < filteredScreenshots.length; i++) {
            File file = filteredScreenshots[i];
            int row  = i / getColumns();
            int col  = i % getColumns();
            int imgX = startX + (col * (cellW + gap));
            // Rows are thumbHeight + gap + 10 apart; getHoveredFile, scrollToFocused and
            // applyFilter use the same spacing.
            int imgY = LIST_TOP + (row * (cellH + gap + 10)) - (int) currentScrollOffset;

            // Skips cells that lie wholly above LIST_TOP - 20 or start below the bottom bar. They
            // are neither drawn nor animated, and they do not request a texture.
            if (imgY + cellH < LIST_TOP - 20 || imgY > this.height - BOTTOM_BAR_HEIGHT) continue;

            // Hover counts only inside the band between the bars, so cells scrolled under a glass
            // bar do not react.
            boolean mouseInGrid = mouseY >= LIST_TOP && mouseY < this.height - BOTTOM_BAR_HEIGHT;
            boolean hovered   = mouseX >= imgX && mouseX <= imgX + cellW
                             && mouseY >= imgY && mouseY <= imgY + cellH && mouseInGrid;
            boolean isFocused  = i == focusedGridIndex;
            boolean isSelected = selectedImages.contains(file);

            // Focus and hover drive the same animation, so keyboard focus looks like a hover.
            animationManager.update(file, hovered || isFocused, isSelected, delta);
            float hAnim  = animationManager.ease(animationManager.getHover(file));
            float sAnim  = animationManager.easeSpring(animationManager.getSelection(file), 1.5f);
            AnimationManager.ShakeOffset shake = animationManager.getShakeOffset(file);
            int sW = cellW, sH = cellH;
            // Only the position is shaken; the cell keeps its size.
            int sX = imgX + Math.round(shake.x);
            int sY = imgY + Math.round(shake.y);

            // Returns null while a load is pending. It also starts a new load when a texture has
            // been evicted or released, so drawing is enough to bring textures back.
            Identifier texId = getOrLoadTexture(file);

            // Bordo dettagliato: accent colorato solo su selezione, altrimenti neutro
            int borderColor = isSelected  ? ACCENT_CYAN
                            : hovered || isFocused ? COLOR_BORDER_HOVER
                            : COLOR_BORDER_IDLE;
            // A 1-pixel border, made by filling a rectangle one pixel larger on each side before
            // the image covers its inside.
            graphics.fill(sX - 1, sY - 1, sX + sW + 1, sY + sH + 1, borderColor);

            if (texId != null) {
                // Gives the full texture size as the cell size, so the whole image is drawn into
                // the cell.
                graphics.blit(RenderPipelines.GUI_TEXTURED, texId, sX, sY, 0, 0, sW, sH, sW, sH);
                if (hAnim > 0f) {
                    // Overlay scurissimo solo in fondo per i metadati
                    int barAlpha = (int)(hAnim * 180);
                    // A black strip along the bottom 22 pixels that fades in with hover, up to
                    // alpha 180, so the file name and coordinates stay readable.
                    graphics.fill(sX, sY + sH - 22, sX + sW, sY + sH, (barAlpha << 24) | 0x000000);
                }
            } else {
                // Flat placeholder shown until the texture is ready.
                graphics.fill(sX, sY, sX + sW, sY + sH, COLOR_CARD_BG);
            }

            // Favourite status is read live from the config, while metadata comes from the cache
            // filled by loadScreenshots.
            renderThumbnailUI(graphics, file, sX, sY, sW, sH,
                favorites.contains(file.getName()), isSelected, hAnim, sAnim, metadataCache.get(file));
        }

        // Glass bars sopra la lista (top + bottom)
        renderGlassBars(graphics);
    }

    /** Top e bottom bar con frosted-glass — sovrapposte alla lista */
    private void renderGlassBars(GuiGraphicsExtractor graphics) {
        // Top bar
        graphics.fill(0, 0, this.width, LIST_TOP, GLASS_BG);
        // A 1-pixel line along the bottom edge of the top bar.
        graphics.fill(0, LIST_TOP - 1, this.width, LIST_TOP, GLASS_LINE);

        // Bottom bar
        graphics.fill(0, this.height - BOTTOM_BAR_HEIGHT, this.width, this.height, GLASS_BG);
        // A 1-pixel line along the top edge of the bottom bar.
        graphics.fill(0, this.height - BOTTOM_BAR_HEIGHT, this.width, this.height - BOTTOM_BAR_HEIGHT + 1, GLASS_LINE);
    }

    /**
     * Centred vertically in the band between the bars; the message depends on whether the search
     * text is empty.
     */
    private void renderEmptyState(GuiGraphicsExtractor graphics) {
        int cx = this.width / 2, cy = (LIST_TOP + this.height - BOTTOM_BAR_HEIGHT) / 2;
        String line1 = searchQuery.isEmpty() ? "No screenshots yet" : "No results for \"" + searchQuery + "\"";
        String line2 = searchQuery.isEmpty() ? "Press F2 to take one" : "Try a different search";
        graphics.text(this.font, line1, cx - this.font.width(line1) / 2, cy - 6, 0xFF888888);
        graphics.text(this.font, line2, cx - this.font.width(line2) / 2, cy + 8, 0xFF555555);
    }

    // ── FULLSCREEN VIEW ───────────────────────────────────────────────────────

    private void renderFullscreenView(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Fits the image inside a box of width - 60 by height - 130, using 16:9 until the real
        // size is known.
        int availW = this.width - 60, availH = this.height - 130;
        float arW  = 16f, arH = 9f, aspect = arW / arH;

        if (imageWidthCache.containsKey(selectedImage) && imageHeightCache.containsKey(selectedImage)) {
            aspect = imageWidthCache.get(selectedImage) / (float) imageHeightCache.get(selectedImage);
        }

        int sW, sH;
        // A wider box fixes the height, otherwise the width. For example, a 400×240 screen gives a
        // 340×110 box; 340/110 = 3.09 > 1.78, so the height is 110 and the width is round(110 * 16
        // / 9) = 196.
        if (availW / (float) availH > aspect) { sH = availH; sW = Math.round(sH * aspect); }
        else                                  { sW = availW; sH = Math.round(sW / aspect); }

        // The image starts at y 48, below the file name at 14 and the counter at 28.
        int sX = (this.width - sW) / 2, sY = 48;

        graphics.fill(sX - 1, sY - 1, sX + sW + 1, sY + sH + 1, 0xFF3A3A3A);
        if (selectedImageId != null)
            graphics.blit(RenderPipelines.GUI_TEXTURED, selectedImageId, sX, sY, 0, 0, sW, sH, sW, sH);

        String fileName = selectedImage.getName();
        int fnW = this.font.width(fileName);
        graphics.text(this.font, fileName, (this.width - fnW) / 2, 14, 0xFFCCCCCC);
        // 1-based position in the full sorted list, for example "3 / 12".
        String counter = (selectedImageIndex + 1) + " / " + allScreenshots.length;
        int cW = this.font.width(counter);
        graphics.text(this.font, counter, (this.width - cW) / 2, 28, 0xFF666666);

        // The arrow zones span x 4..34 and width-34..width-4, with the same x ranges as the click
        // handling in mouseClicked.
        int arrowY       = sY + sH / 2 - 4;
        boolean lHov     = mouseX >= 4  && mouseX <= 34         && mouseY >= sY && mouseY <= sY + sH;
        boolean rHov     = mouseX >= this.width - 34
                        && mouseX <= this.width - 4             && mouseY >= sY && mouseY <= sY + sH;

        graphics.fill(4,                  arrowY - 12, 34,                  arrowY + 18,
            lHov ? 0x55000000 : 0x22000000);
        graphics.text(this.font, "‹", 14, arrowY, lHov ? 0xFFFFFFFF : 0xFFAAAAAA);

        graphics.fill(this.width - 34,    arrowY - 12, this.width - 4,      arrowY + 18,
            rHov ? 0x55000000 : 0x22000000);
        graphics.text(this.font, "›", this.width - 22, arrowY, rHov ? 0xFFFFFFFF : 0xFFAAAAAA);

        // Area seed cliccabile solo se disegnata in questo frame
        seedLabelX1 = seedLabelY1 = seedLabelX2 = seedLabelY2 = -1; seedValue = 0;

        // Metadata text is drawn only when both the config setting is on and a record exists for
        // the image.
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        if (config.showMetadata) {
            ScreenshotMetadata meta = metadataCache.get(selectedImage);
            if (meta != null) {
                int metaY = sY + sH + 8;

                String coords  = "  X: " + Math.round(meta.x) + "  Y: " + Math.round(meta.y) + "  Z: " + Math.round(meta.z);
                int coordsFullW = this.font.width(coords);
                int coordsCX    = (this.width - coordsFullW) / 2;
                // A small green cross, made of two filled rectangles, drawn 12 pixels left of the
                // coordinate text.
                int iconX       = coordsCX - 12;
                int iconCY      = metaY + 4;
                graphics.fill(iconX, iconCY - 1, iconX + 8, iconCY + 1, 0xFF77DD77);
                graphics.fill(iconX + 3, iconCY - 4, iconX + 5, iconCY + 4, 0xFF77DD77);
                graphics.text(this.font, "§a" + coords, coordsCX, metaY, 0xFF77DD77);

                String dim   = meta.shortDimension() != null ? meta.shortDimension() : "";
                String biome = meta.shortBiome()     != null ? meta.shortBiome()     : "";
                String world = meta.worldName        != null ? meta.worldName        : "";
                // Joins the non-empty parts with " • "; a dimension "A", an empty biome and a
                // world "W" give "A • W".
                String info  = dim + (biome.isEmpty() ? "" : " • " + biome) + (world.isEmpty() ? "" : " • " + world);
                int infoW = this.font.width(info);
                graphics.text(this.font, info, (this.width - infoW) / 2, metaY + 13, 0xFF8899BB);

                // The label sits left of the centred info line, and its box is stored for
                // mouseClicked. A seed of 0 draws no label and leaves the box at -1.
                if (meta.seed != 0) {
                    String seedText = "🌱 SEED";
                    int seedW = this.font.width(seedText);
                    int seedX = (this.width - infoW) / 2 - seedW - 12;
                    int seedY = metaY + 13;
                    seedLabelX1 = seedX - 2; seedLabelY1 = seedY - 1;
                    seedLabelX2 = seedX + seedW + 2; seedLabelY2 = seedY + 10;
                    seedValue = meta.seed;
                    // Uses the mouse position stored at the top of this frame.
                    boolean seedHov = lastMouseX >= seedLabelX1 && lastMouseX <= seedLabelX2
                                   && lastMouseY >= seedLabelY1 && lastMouseY <= seedLabelY2;
                    graphics.fill(seedLabelX1, seedLabelY1, seedLabelX2, seedLabelY2,
                        seedHov ? 0x55336633 : 0x33003300);
                    graphics.text(this.font, seedText, seedX, seedY, seedHov ? 0xFF88FF88 : 0xFF55AA55);
                } else { seedLabelX1 = seedLabelY1 = seedLabelX2 = seedLabelY2 = -1; seedValue = 0; }
            }
        }
    }

    /**
     * Fades in over the first 200 ms and out over the last 500 ms of the 3000 ms window, and
     * clears itself once the window has passed.
     */
    private void renderNotification(GuiGraphicsExtractor graphics, float delta) {
        if (notificationText == null) return;
        long elapsed = System.currentTimeMillis() - notificationTime;
        if (elapsed >= NOTIFICATION_VISIBLE_MS) { notificationText = null; return; }

        // For example, an elapsed time of 100 gives alpha 0.5, as does 2750, since 1 - (2750 -
        // 2500) / 500 = 0.5.
        float alpha = elapsed < 200 ? elapsed / 200f
                    : elapsed > NOTIFICATION_VISIBLE_MS - 500 ? 1f - (elapsed - (NOTIFICATION_VISIBLE_MS - 500)) / 500f
                    : 1f;
        int   a  = (int)(alpha * 255);
        String text = notificationText.getString();
        int tw = this.font.width(text);
        int cx = this.width / 2;
        // Drawn 22 pixels above the bottom bar, so it does not cover the bottom buttons.
        int ny = this.height - BOTTOM_BAR_HEIGHT - 22;

        // Pill background leggermente semitrasparente
        graphics.fill(cx - tw/2 - 10, ny - 4, cx + tw/2 + 10, ny + 14,
            (int)(alpha * 200) << 24 | 0x101010);
        // The background uses at most alpha 200 and the text up to 255, so the text stays more
        // opaque than its pill.
        graphics.text(this.font, text, cx - tw / 2, ny, (a << 24) | 0xDDDDDD);
    }

    // ── Texture loading ───────────────────────────────────────────────────────

    private Identifier getOrLoadTexture(File file) {
        // Returns a cached id at once, returns null while a load is pending, and otherwise starts
        // a load and returns null; callers retry on later frames.
        if (textureCache.containsKey(file)) return textureCache.get(file);
        if (loadingFutures.containsKey(file)) return null;
        // The decode runs asynchronously, and the continuation runs on the client thread because
        // the Minecraft instance is passed as its executor, which texture upload and registration
        // need.
        CompletableFuture<Void> future = ImageUtils.loadNativeImageAsync(file)
            .thenAcceptAsync(img -> {
                // If the screen was replaced before the decode finished, the image is closed and
                // nothing is registered or cached.
                if (img != null && minecraft.screen != this) img.close(); // the screen was left meanwhile
                else if (img != null) {
                    imageWidthCache.put(file, img.getWidth());
                    imageHeightCache.put(file, img.getHeight());
                    // The decoded image is handed to a DynamicTexture, uploaded, and registered
                    // under a fresh id.
                    DynamicTexture tex = new DynamicTexture(() -> "gallery_" + file.getName(), img);
                    tex.upload();
                    // A random 8-character suffix gives each load its own id, so reloading a file
                    // never reuses an id that has been released.
                    Identifier id = Identifier.fromNamespaceAndPath("screenshotgallery",
                        "gallery_" + UUID.randomUUID().toString().substring(0, 8));
                    minecraft.getTextureManager().register(id, tex);
                    textureCache.put(file, id);
                }
                // Clears the pending marker whether the image loaded or came back null, so a later
                // call may try again.
                loadingFutures.remove(file);
            }, this.minecraft);
        // Pending loads are recorded here so that later calls return null instead of starting a
        // second load.
        if (!future.isCancelled()) loadingFutures.put(file, future);
        return null;
    }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
        // Only the gallery scrolls. One notch up (v = 1) subtracts 18 from the velocity, and the
        // target jumps to the current offset plus eight times the velocity, clamped to the valid
        // range.
        if (selectedImage == null) {
            scrollVelocity -= (float) v * SCROLL_IMPULSE * 0.4f;
            targetScrollOffset = Math.max(0, Math.min(maxScrollOffset, currentScrollOffset + scrollVelocity * 8f));
            lastScrollTime = System.currentTimeMillis();
            return true;
        }
        // In fullscreen, wheel events go to the default handling.
        return super.mouseScrolled(mouseX, mouseY, h, v);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();

        // In fullscreen, clicks in the arrow columns change images, and a click inside the seed
        // box last drawn copies the seed.
        if (selectedImage != null) {
            if (mx >= 4 && mx <= 34)               { navigateImage(-1); return true; }
            if (mx >= this.width - 34 && mx <= this.width - 4) { navigateImage(1); return true; }
            // Copying the seed needs both a recorded box and a non-zero seed.
            if (seedLabelX1 >= 0 && mx >= seedLabelX1 && mx <= seedLabelX2
                    && my >= seedLabelY1 && my <= seedLabelY2 && seedValue != 0) {
                minecraft.keyboardHandler.setClipboard(String.valueOf(seedValue));
                showNotification("§f✔ Seed copied: " + seedValue);
                return true;
            }
        } else {
            // Clicks from 6 pixels left of the track to the right edge jump the target
            // proportionally; on a track from 48 to 192, a click at 84 gives 0.25 of
            // maxScrollOffset.
            if (maxScrollOffset > 0) {
                int trackX = this.width - SCROLLBAR_WIDTH - 3;
                if (mx >= trackX - 6 && mx <= this.width) {
                    int trackTop = LIST_TOP + 4, trackBottom = this.height - BOTTOM_BAR_HEIGHT - 4;
                    if (my >= trackTop && my <= trackBottom) {
                        float clickRatio = (float)(my - trackTop) / (trackBottom - trackTop);
                        targetScrollOffset = clickRatio * maxScrollOffset;
                        lastScrollTime = System.currentTimeMillis();
                        return true;
                    }
                }
            }

            // Only the left button opens or selects a thumbnail; clicks elsewhere fall through to
            // the widgets.
            File hovered = getHoveredFile(mx, my);
            if (hovered != null && event.button() == 0) {
                // Either Ctrl key held, or select mode on, toggles selection instead of opening
                // the image. Adding a file shakes it, and init refreshes the Delete count.
                boolean ctrl = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL)
                            || InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_RIGHT_CONTROL);
                if (ctrl || selectMode) {
                    if (selectedImages.contains(hovered)) selectedImages.remove(hovered);
                    else { selectedImages.add(hovered); animationManager.triggerShake(hovered); }
                    this.init();
                } else openFullscreen(hovered);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Later branches are checked in order and return early, so rename handling wins over
        // fullscreen and grid handling.
        int key = event.key();

        // Enter commits a rename first; otherwise it opens the focused grid cell, if there is one.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (isRenaming) { finishRenaming(); return true; }
            if (selectedImage == null && focusedGridIndex >= 0
                    && focusedGridIndex < filteredScreenshots.length) { openFullscreen(filteredScreenshots[focusedGridIndex]); return true; }
        }
        // Escape steps back one level: it cancels the rename, then leaves fullscreen, then returns
        // to the parent screen.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (isRenaming) { isRenaming = false; renameField = null; this.init(); return true; }
            if (selectedImage != null) { closeFullscreen(); return true; }
            minecraft.setScreen(parent);
            return true;
        }

        // Grid focus moves only while the search box is not focused, so typing keeps the arrow
        // keys. With no focus, movement starts from cell 0; with 10 items and 4 columns, Down from
        // 7 gives min(9, 11) = 9.
        if (selectedImage == null && filteredScreenshots.length > 0 && !searchBox.isFocused()) {
            int cols = getColumns(), idx = focusedGridIndex < 0 ? 0 : focusedGridIndex;
            boolean moved = false;
            if (key == GLFW.GLFW_KEY_RIGHT) { idx = Math.min(filteredScreenshots.length - 1, idx + 1);    moved = true; }
            if (key == GLFW.GLFW_KEY_LEFT)  { idx = Math.max(0, idx - 1);                                  moved = true; }
            if (key == GLFW.GLFW_KEY_DOWN)  { idx = Math.min(filteredScreenshots.length - 1, idx + cols); moved = true; }
            if (key == GLFW.GLFW_KEY_UP)    { idx = Math.max(0, idx - cols);                               moved = true; }
            if (moved) { focusedGridIndex = idx; scrollToFocused(); return true; }
        }

        // In fullscreen the arrows change images, except while renaming, when the text field needs
        // them.
        if (selectedImage != null && !isRenaming) {
            if (key == GLFW.GLFW_KEY_LEFT)  { navigateImage(-1); return true; }
            if (key == GLFW.GLFW_KEY_RIGHT) { navigateImage(1);  return true; }
        }
        return super.keyPressed(event);
    }

    /**
     * Scrolls only when the focused row is outside the view, moving just far enough to show it
     * with a 4-pixel margin.
     */
    private void scrollToFocused() {
        if (focusedGridIndex < 0 || filteredScreenshots.length == 0) return;
        int cellH = getThumbHeight() + getGap() + 10, row = focusedGridIndex / getColumns();
        int itemTop    = LIST_TOP + (row * cellH);
        int itemBottom = itemTop + getThumbHeight(), viewBottom = this.height - BOTTOM_BAR_HEIGHT;
        // Compares the row against the current offset, but sets only the target, and clamps it to
        // the scroll range.
        if (itemTop - currentScrollOffset < LIST_TOP)    targetScrollOffset = Math.max(0, itemTop - LIST_TOP - 4);
        else if (itemBottom - currentScrollOffset > viewBottom) targetScrollOffset = Math.min(maxScrollOffset, itemBottom - viewBottom + 4);
    }

    /**
     * The id may be null here; the render loop keeps asking getOrLoadTexture until the texture is
     * ready.
     */
    private void openFullscreen(File file) {
        selectedImage = file; selectedImageId = textureCache.get(file);
        for (int i = 0; i < allScreenshots.length; i++) if (allScreenshots[i].equals(file)) { selectedImageIndex = i; break; }
        this.init();
    }

    /**
     * Clearing both fields sends init back to the gallery layout.
     */
    private void closeFullscreen() { selectedImage = null; selectedImageId = null; this.init(); }

    /**
     * Wraps at both ends: index 0 with dir -1 and 5 files gives (0 - 1 + 5) % 5 = 4.
     */
    private void navigateImage(int dir) {
        if (allScreenshots.length == 0) return;
        selectedImageIndex = (selectedImageIndex + dir + allScreenshots.length) % allScreenshots.length;
        selectedImage = allScreenshots[selectedImageIndex];
        selectedImageId = textureCache.get(selectedImage);
        // Starts the load now rather than waiting for the next frame.
        if (selectedImageId == null) getOrLoadTexture(selectedImage);
        this.init();
    }

    /**
     * Finds the cell by arithmetic rather than by scanning every cell, and returns null for points
     * in the gaps between cells.
     */
    private File getHoveredFile(double mx, double my) {
        if (my < LIST_TOP || my > this.height - BOTTOM_BAR_HEIGHT) return null;
        // Rebuilt when the column setting has changed since the index was built.
        if (rowFirstIndex == null || cachedColumns != getColumns()) rebuildSpatialIndex();
        int cellW = getThumbWidth(), cellH = getThumbHeight(), cols = getColumns();
        int gap = getGap(), startX = getSidePadding();
        // Converts the screen y into content y by adding the scroll offset, then divides by the
        // row height.
        int relY = (int) my - LIST_TOP + (int) currentScrollOffset, rowH = cellH + gap + 10;
        int row = relY / rowH;
        if (row < 0 || row >= rowFirstIndex.length) return null;
        int rowY = LIST_TOP + (row * rowH) - (int) currentScrollOffset;
        if (my < rowY || my > rowY + cellH) return null;
        // Integer division truncates towards zero, so with startX 12 and a pitch of 97, mx 5 gives
        // col 0; the colX check below then rejects it. mx 110 gives col 1, colX 109, which is a
        // hit.
        int col = ((int) mx - startX) / (cellW + gap);
        if (col < 0 || col >= cols) return null;
        int colX = startX + col * (cellW + gap);
        if (mx < colX || mx > colX + cellW) return null;
        // The last row may be partly filled, so an index past the list end returns null.
        int idx = rowFirstIndex[row] + col;
        return idx < filteredScreenshots.length ? filteredScreenshots[idx] : null;
    }

    /**
     * Restarts the 3-second window, replacing any message still showing.
     */
    private void showNotification(String text) {
        notificationText = Component.literal(text);
        notificationTime = System.currentTimeMillis();
    }

    /**
     * Opens the folder with the platform's file handler.
     */
    private void openFileInDesktop(File file) { Util.getPlatform().openFile(file); }

    /**
     * The field is added on top of the fullscreen buttons and focused; Enter and Escape are
     * handled in keyPressed.
     */
    private void startRenaming() {
        isRenaming = true;
        renameField = new EditBox(this.font, this.width / 2 - 100, this.height / 2 - 10, 200, 20, Component.literal("New name..."));
        renameField.setValue(selectedImage.getName());
        this.addRenderableWidget(renameField);
        this.setFocused(renameField);
    }

    /**
     * Does nothing unless a rename is active. On a successful rename, the metadata, favourite
     * entry and every cache key move to the new File, so nothing has to be decoded again, and the
     * listing is reloaded.
     */
    private void finishRenaming() {
        if (!isRenaming || renameField == null) return;
        try {
            // A rename that results in the same File object skips all the moving below.
            File renamed = ImageUtils.renameImage(selectedImage, renameField.getValue());
            if (renamed != selectedImage) {
                ScreenshotMetadata.renameMetadata(minecraft.gameDirectory, selectedImage.getName(), renamed.getName());
                ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
                // remove returns true only when the old name was a favourite, so the config is
                // saved only in that case.
                if (config.favorites.remove(selectedImage.getName())) { config.favorites.add(renamed.getName()); config.save(); }
                // Re-keys the existing texture, so the thumbnail and the fullscreen image stay
                // visible without a reload.
                Identifier id = textureCache.remove(selectedImage);
                if (id != null) textureCache.put(renamed, id);
                Integer w = imageWidthCache.remove(selectedImage), h = imageHeightCache.remove(selectedImage);
                if (w != null && h != null) { imageWidthCache.put(renamed, w); imageHeightCache.put(renamed, h); }
                ScreenshotMetadata m = metadataCache.remove(selectedImage);
                if (m != null) metadataCache.put(renamed, m);
                selectedImage = renamed;
                loadScreenshots();
            }
        } catch (Exception e) { LOGGER.error("Failed to rename", e); showNotification("§c✖ Rename failed"); }
        // Runs after success and failure alike, so rename mode always ends and the fullscreen
        // buttons come back.
        isRenaming = false; renameField = null; this.init();
    }

    /**
     * setScreen swaps this screen for the confirm dialog, which runs removed() and releases all
     * textures. setScreen(this) brings the screen back with a fresh init, and render then loads
     * the textures again.
     */
    private void confirmDelete() {
        // On confirm, the metadata and image are deleted, the listing is reloaded, and fullscreen
        // is closed.
        minecraft.setScreen(new ConfirmScreen(result -> {
            if (result) {
                ScreenshotMetadata.deleteMetadata(minecraft.gameDirectory, selectedImage.getName());
                ImageUtils.deleteImage(selectedImage);
                metadataCache.remove(selectedImage);
                showNotification("§c✖ Screenshot deleted");
                loadScreenshots(); closeFullscreen();
            }
            // Runs for both answers, so cancelling also returns to the gallery.
            minecraft.setScreen(this);
        }, Component.literal("Delete Screenshot?"), Component.literal("This action cannot be undone.")));
    }

    private void confirmBulkDelete() {
        // The count is captured before the selection is cleared, so the notification reports how
        // many were deleted.
        int count = selectedImages.size();
        minecraft.setScreen(new ConfirmScreen(result -> {
            if (result) {
                for (File f : selectedImages) {
                    ScreenshotMetadata.deleteMetadata(minecraft.gameDirectory, f.getName());
                    ImageUtils.deleteImage(f);
                    metadataCache.remove(f);
                }
                selectedImages.clear();
                showNotification("§c✖ Deleted " + count + " screenshots");
                loadScreenshots();
            }
            minecraft.setScreen(this);
        }, Component.literal("Delete " + count + " screenshots?"), Component.literal("This action cannot be undone.")));
    }

    private void bulkToggleFavorite() {
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        boolean anyAdded = false;
        // Toggles each file on its own: remove returns false for a non-favourite, which is then
        // added. In a mixed selection some are added and some removed, and the message says
        // "Added" if any were added.
        for (File f : selectedImages)
            if (!config.favorites.remove(f.getName())) { config.favorites.add(f.getName()); anyAdded = true; }
        config.save();
        showNotification(anyAdded ? "§e★ Added to Favorites" : "§7★ Removed from Favorites");
        selectedImages.clear(); loadScreenshots();
    }

    /**
     * Called when another screen replaces this one; only texture state is dropped here, while
     * metadata and size caches are kept.
     */
    @Override
    public void removed() {
        // Release every texture: render loads again what it shows if the screen comes back
        for (Identifier id : textureCache.values()) minecraft.getTextureManager().release(id);
        // Clearing the map releases nothing again and keeps stale ids from being returned.
        textureCache.clear();
        selectedImageId = null;
    }

    // ── THUMBNAIL UI ──────────────────────────────────────────────────────────

    /**
     * Renderizza l'overlay informativo su ciascuna thumbnail.
     */
    private void renderThumbnailUI(GuiGraphicsExtractor graphics, File file, int x, int y, int w, int h,
            boolean isFav, boolean isSelected, float hAnim, float sAnim, ScreenshotMetadata meta) {

        // Badge selezione spring-in (angolo alto-sinistra)
        if (sAnim > 0f) {
            // The badge's opacity follows the spring value for selection, so it pops in when a
            // file is selected.
            int a = (int)(sAnim * 200);
            graphics.fill(x + 2, y + 2, x + 14, y + 14, a << 24 | 0x000000);
            graphics.text(this.font, "§f✔", x + 3, y + 3, a << 24 | 0xFFFFFF);
        }

        // Badge stella (angolo alto-sinistra, spostata a destra della selezione se entrambi)
        if (isFav) {
            // The star moves 14 pixels right when the selection badge is showing, so the two do
            // not overlap.
            int offX = isSelected ? 14 : 0;
            graphics.fill(x + offX + 1, y + 1, x + offX + 13, y + 13, 0x88000000);
            graphics.text(this.font, "★", x + offX + 2, y + 2, ACCENT_GOLD);
        }

        // ── Striscia hover in basso ─────────────────────────────────────────
        if (hAnim > 0f) {
            // Text opacity follows the eased hover value, in step with the dark strip drawn in
            // renderGalleryView.
            int alpha = (int)(hAnim * 255);

            // Nome file accorciato
            String name = file.getName();
            // Names longer than 24 characters become their first 22 plus "..", so a 30-character
            // name shows as 24 characters.
            if (name.length() > 24) name = name.substring(0, 22) + "..";
            graphics.text(this.font, name, x + 4, y + h - 20,
                alpha << 24 | 0xCCCCCC);

            // Riga metadati aggiuntivi se disponibili
            if (meta != null) {
                // Casting to int truncates towards zero, unlike the fullscreen view's Math.round:
                // 10.6 shows as 10 and -3.7 as -3.
                String pos = (int) meta.x + " " + (int) meta.y + " " + (int) meta.z;
                graphics.text(this.font, pos, x + 4, y + h - 10,
                    alpha << 24 | 0x777777);

                // Dimensione a destra
                String dim = meta.shortDimension();
                // Right-aligned 4 pixels from the cell edge, on the same line as the coordinates.
                if (dim != null) {
                    int dimW = this.font.width(dim);
                    graphics.text(this.font, dim, x + w - dimW - 4, y + h - 10,
                        alpha << 24 | 0x777777);
                }
            }
        }
    }

    // ── SCROLLBAR ─────────────────────────────────────────────────────────────

    private void renderScrollbar(GuiGraphicsExtractor graphics) {
        // Nothing is drawn when the content fits or the list is empty.
        if (filteredScreenshots.length == 0 || maxScrollOffset <= 0) return;
        long elapsed = System.currentTimeMillis() - lastScrollTime;
        float fadeTarget = elapsed < SCROLLBAR_FADE_MS ? 1f : 0f;

        // Eases 12% of the way towards the target alpha each frame, and snaps to zero below 0.02
        // so the fade ends.
        scrollbarAlpha += (fadeTarget - scrollbarAlpha) * 0.12f;
        if (scrollbarAlpha < 0.02f) { scrollbarAlpha = 0f; return; }

        int trackX      = this.width - SCROLLBAR_WIDTH - 3;
        int trackTop    = LIST_TOP + 4;
        int trackBottom = this.height - BOTTOM_BAR_HEIGHT - 4;
        int trackHeight = trackBottom - trackTop;

        // Track — quasi trasparente, visibile solo mentre la scrollbar è attiva
        int trackAlpha = (int)(scrollbarAlpha * 30);
        graphics.fill(trackX, trackTop, trackX + SCROLLBAR_WIDTH, trackBottom,
            (trackAlpha << 24) | 0xFFFFFF);

        // Thumb — con colore accent e leggero glow
        float contentH = maxScrollOffset + (this.height - LIST_TOP - FOOTER_MARGIN);
        // The thumb length is the visible share of the content. With maxScrollOffset 64 and view
        // 146, the ratio is 146/210 ≈ 0.695; on a 144-pixel track that gives 100 pixels, with a
        // minimum of 16.
        float viewRatio = (this.height - LIST_TOP - FOOTER_MARGIN) / contentH;
        int   thumbHeight = Math.max(16, (int)(trackHeight * viewRatio));
        float scrollRatio = maxScrollOffset > 0 ? currentScrollOffset / maxScrollOffset : 0f;
        // A scroll of 32 out of 64 gives a ratio of 0.5, placing the thumb 0.5 * (144 - 100) = 22
        // pixels below the top of the track.
        int   thumbY      = trackTop + (int)(scrollRatio * (trackHeight - thumbHeight));

        // The thumb is drawn in the cyan accent, and a lighter 1-pixel stripe down its left edge
        // gives it a glow.
        int thumbAlpha = (int)(scrollbarAlpha * 200);
        graphics.fill(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbHeight,
            (thumbAlpha << 24) | 0x7EE8FC);

        // Glow sottile sopra il thumb
        graphics.fill(trackX, thumbY, trackX + 1, thumbY + thumbHeight,
            (thumbAlpha << 24) | 0xAAF0FF);
    }
}
