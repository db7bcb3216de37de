/*
 * Shows the PNG files of the game folder's screenshots directory as a scrollable grid of
 * thumbnails and as a single-image view with a fade, Prev/Next, Go To, Delete and Back controls. A
 * non-null selectedImage switches every part into the single-image mode: method_25426 rebuilds the
 * matching button row, the draw method picks the view, and the tick method runs the fade, polls
 * the folder, turns raw left-button presses into thumbnail clicks and applies held scroll keys.
 * Thumbnails load asynchronously through getOrLoadTexture, which fills the File-keyed texture and
 * size caches on the game thread while callers poll it each frame. The grid layout math appears
 * both in renderGalleryView and in handleThumbnailClick, so the two must change together.
 */
package net.evbelix.screenshotgallery.gui;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.util.ImageUtils;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public class GalleryScreen extends class_437 {
    /**
     * Screen that Back returns to in gallery mode, and that method_25419 returns to when no image
     * is open.
     */
    private final class_437 parent;
    
    /**
     * Non-null means single-image mode; selectedImageId can stay null until the texture finishes
     * loading, and the grid keeps drawing meanwhile.
     */
    private File selectedImage = null;
    private class_2960 selectedImageId = null;
    /**
     * Position of selectedImage in allScreenshots, or -1 when nothing is open; it drives the
     * counter text and Prev/Next.
     */
    private int selectedImageIndex = -1;
    /**
     * Current PNG list in sortMode order; set to an empty array when the folder is missing or
     * cannot be listed.
     */
    private File[] allScreenshots = new File[0];

    private static final int PADDING = 10;
    /**
     * Y of the grid's top edge; tiles scrolled above it are skipped, and hover and clicks are
     * ignored above it.
     */
    private static final int LIST_TOP = 32;

    private int getColumns() {
        return ScreenshotGalleryConfig.getInstance().getColumns();
    }

    private int getThumbSize() {
        return ScreenshotGalleryConfig.getInstance().getThumbnailSize();
    }

    /**
     * Files whose load is in flight, so repeated per-frame requests do not start duplicate loads;
     * an entry is removed when its load callback runs.
     */
    private final Map<File, CompletableFuture<Void>> loadingFutures = new HashMap<>();
    /**
     * A key here means the file's texture is registered; only these ids are released by
     * method_25432 and by a delete.
     */
    private final Map<File, class_2960> textureCache = new HashMap<>();
    /**
     * Width and height are filled at load time; until then the grid falls back to a square cellW
     * by cellW size.
     */
    private final Map<File, Integer> imageWidthCache = new HashMap<>();
    private final Map<File, Integer> imageHeightCache = new HashMap<>();
    /**
     * Eased per-file scale between 1.0 and 1.06 for the hover zoom, kept across frames.
     */
    private final Map<File, Float> hoverScaleCache = new HashMap<>();

    /**
     * currentScrollOffset eases toward targetScrollOffset each frame; every input clamps the
     * target to 0..maxScrollOffset.
     */
    private float currentScrollOffset = 0;
    private float targetScrollOffset = 0;
    private int maxScrollOffset = 0;

    /**
     * Cycling follows declaration order, so the button alternates between the two modes.
     */
    private enum SortMode { DATE_DESC("Newest First"), DATE_ASC("Oldest First");
        private final String displayName;
        SortMode(String d) { displayName = d; }
        public String getDisplayName() { return displayName; }
    }
    private SortMode sortMode = SortMode.DATE_DESC;

    private class_4185 sortButton;
    
    /**
     * fadeAlpha runs 0 to 1 in FADE_SPEED steps per tick: 0.35, 0.70, then 1.05 clamped to 1.0, so
     * a full fade takes three ticks.
     */
    private float fadeAlpha = 0f;
    private boolean isFadingIn = false;
    private boolean isFadingOut = false;
    private static final float FADE_SPEED = 0.35f;

    private long lastRefreshTime = 0;
    /**
     * Folder polling state; the count starts at 0, so the first poll of a non-empty folder always
     * triggers a reload.
     */
    private int lastScreenshotCount = 0;
    private long getRefreshIntervalMs() {
        return ScreenshotGalleryConfig.getInstance().getRefreshIntervalMs();
    }
    /**
     * One shared formatter, used only to build the hover tooltip date.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public GalleryScreen(class_437 parent) { super(class_2561.method_43470("Screenshot Gallery")); this.parent = parent; }

    @Override
    protected void method_25426() {
        // Also called from openFullscreen and at the end of a fade-out, to swap the button row for
        // the new mode.
        if (selectedImage != null) 
            initFullscreen();
         else initGallery();
    }

    private void initFullscreen() {
        method_37067();
        // Five buttons centred as one row with 5px gaps: Prev spans center-210..-160, Back
        // -155..-55, Go To -50..50, Delete 55..155, Next 160..210.
        int buttonY = this.field_22790 - 30;
        int center = this.field_22789 / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("\u25c0 Prev"), b -> navigateImage(-1)).method_46434(center - 210, buttonY, 50, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> closeFullscreen()).method_46434(center - 155, buttonY, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Go To"), b -> {
            boolean opened = false;
            // When the platform check matches, explorer.exe is started with /select so the file
            // itself is highlighted; if that branch is skipped or exec throws, method_672 is given
            // the parent folder instead.
            if (class_156.method_668() == class_156.class_158.field_1133) {
                try { Runtime.getRuntime().exec(new String[]{"explorer.exe", "/select,", selectedImage.getAbsolutePath()}); opened = true; } catch (Exception ignored) {}
            }
            if (!opened) class_156.method_668().method_672(selectedImage.getParentFile());
        }).method_46434(center - 50, buttonY, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), b -> confirmDelete()).method_46434(center + 55, buttonY, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Next \u25b6"), b -> navigateImage(1)).method_46434(center + 160, buttonY, 50, 20).method_46431());
    }

    private void initGallery() {
        method_37067();
        int bottomY = this.field_22790 - 28;
        method_37063(class_4185.method_46430(class_2561.method_43470("Open Folder"), b -> class_156.method_668().method_672(new File(field_22787.field_1697, "screenshots"))).method_46434(20, bottomY, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> field_22787.method_1507(parent)).method_46434(this.field_22789 / 2 - 50, bottomY, 100, 20).method_46431());
        // Pressing it advances sortMode and relabels the button first, then rescans the folder so
        // the new order is applied.
        sortButton = class_4185.method_46430(class_2561.method_43470("Sort: " + sortMode.getDisplayName()), b -> { cycleSortMode(); loadScreenshots(); }).method_46434(this.field_22789 - 150, bottomY, 130, 20).method_46431();
        method_37063(sortButton);
        // Each gallery-mode setup rescans the folder and recomputes maxScrollOffset for the
        // current screen height.
        loadScreenshots();
    }

    private void cycleSortMode() {
        // Next ordinal modulo the count wraps the last mode back to the first: DATE_DESC to
        // DATE_ASC to DATE_DESC.
        sortMode = SortMode.values()[(sortMode.ordinal() + 1) % SortMode.values().length];
        if (sortButton != null) sortButton.method_25355(class_2561.method_43470("Sort: " + sortMode.getDisplayName()));
    }

    private void loadScreenshots() {
        File screenshotDir = new File(field_22787.field_1697, "screenshots");
        // The early returns leave maxScrollOffset unchanged.
        if (!screenshotDir.exists() || !screenshotDir.isDirectory()) { allScreenshots = new File[0]; return; }
        // Suffix match is case-insensitive, so "SHOT.PNG" is listed too.
        File[] files = screenshotDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        if (files == null) { allScreenshots = new File[0]; return; }
        // Object sorting in Arrays.sort is stable, so files with equal modification times keep
        // their listFiles order.
        Arrays.sort(files, (f1, f2) -> switch (sortMode) {
            case DATE_DESC -> Long.compare(f2.lastModified(), f1.lastModified());
            case DATE_ASC -> Long.compare(f1.lastModified(), f2.lastModified());
        });
        allScreenshots = files;
        
        // Calculate maximum scroll offset
        int cellH = (int) (getThumbSize() * 0.5625f);
        // Ceiling division: 7 files in 3 columns give (7 + 2) / 3 = 3 rows.
        int rowCount = (allScreenshots.length + getColumns() - 1) / getColumns();
        // Row pitch is cellH + PADDING + 10; a thumbnail size of 160 gives cellH 90 and pitch 110,
        // so 3 rows are 330 high, and with a screen height of 300 the view is 218 and
        // maxScrollOffset is 112.
        int contentHeight = rowCount * (cellH + PADDING + 10);
        int viewableHeight = this.field_22790 - LIST_TOP - 50; // Area for grid
        maxScrollOffset = Math.max(0, contentHeight - viewableHeight);
        // Pulls the target back when the list shrinks, so the grid cannot stay scrolled past its
        // new end.
        targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25296(0, 0, this.field_22789, this.field_22790, 0xDD000000, 0xFF000000);

        // Pick up a texture that finished loading after the image was selected
        if (selectedImage != null && selectedImageId == null) {
            selectedImageId = textureCache.get(selectedImage);
        }

        // The single-image view needs a loaded texture; until then the grid is drawn under the
        // single-image button row.
        if (selectedImage != null && selectedImageId != null) {
            renderFullscreenView(context, mouseX, mouseY);
        } else {
            renderGalleryView(context, mouseX, mouseY, delta);
        }
        
        // super.method_25394 runs after the custom drawing, so whatever it draws lands on top of
        // it.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderFullscreenView(class_332 context, int mouseX, int mouseY) {
        // Dark overlay alpha goes from 200 at fadeAlpha 0 down to 0 at fadeAlpha 1, where it is
        // skipped; the shift puts it in the top byte of a black color.
        int overlayAlpha = (int)((1.0f - fadeAlpha) * 200); 
        if (overlayAlpha > 0) context.method_25294(0, 0, field_22789, field_22790, (overlayAlpha << 24));

        int availableWidth = this.field_22789 - 80;
        int availableHeight = this.field_22790 - 100;
        int imgWidth = availableWidth;
        int imgHeight = availableHeight;
        
        // The aspect ratio stays 16:9 until the size caches hold this file's dimensions.
        float aspectRatio = 16.0f / 9.0f; // Default
        if (imageWidthCache.containsKey(selectedImage) && imageHeightCache.containsKey(selectedImage)) {
            int originalW = imageWidthCache.get(selectedImage);
            int originalH = imageHeightCache.get(selectedImage);
            if (originalH > 0) aspectRatio = (float) originalW / originalH;
        }

        // Fit inside the available area: on a 640x480 screen the area is 560x380, ratio 1.47 is
        // below 1.778, so the width stays 560 and the height becomes 560 / 1.778 = 315.
        if ((float) availableWidth / availableHeight > aspectRatio) imgWidth = (int)(availableHeight * aspectRatio);
        else imgHeight = (int)(availableWidth / aspectRatio);

        int imgX = (this.field_22789 - imgWidth) / 2;
        int imgY = 40;

        // During a fade the image grows from 95% to 100% around the centre of its final rectangle;
        // the frame behind it is only drawn once the fade is complete.
        if (fadeAlpha < 1.0f) {
            float scale = 0.95f + (0.05f * fadeAlpha);
            int scaledWidth = (int)(imgWidth * scale);
            int scaledHeight = (int)(imgHeight * scale);
            int scaledX = imgX + (imgWidth - scaledWidth) / 2;
            int scaledY = imgY + (imgHeight - scaledHeight) / 2;
            context.method_25290(class_10799.field_56883, selectedImageId, scaledX, scaledY, 0.0f, 0.0f, scaledWidth, scaledHeight, scaledWidth, scaledHeight);
        } else {
            context.method_25296(imgX - 4, imgY - 4, imgX + imgWidth + 4, imgY + imgHeight + 4, 0x66000000, 0xAA000000);
            context.method_25290(class_10799.field_56883, selectedImageId, imgX, imgY, 0.0f, 0.0f, imgWidth, imgHeight, imgWidth, imgHeight);
        }

        // Text shows only past half fade; textAlpha maps 0.5..1 to 0..255, so the tick value 0.70
        // gives 0.4 * 255 = 102.
        if (fadeAlpha > 0.5f) {
            int textAlpha = (int)(((fadeAlpha - 0.5f) * 2.0f) * 255);
            int textColor = (textAlpha << 24) | 0xFFFFFF;
            class_2561 nameText = class_2561.method_43470(selectedImage.getName());
            context.method_51439(field_22793, nameText, (this.field_22789 - field_22793.method_27525(nameText)) / 2, 15, textColor, true);

            if (selectedImageIndex >= 0 && allScreenshots.length > 0) {
                // The counter is 1-based: index 0 of 12 reads "1 / 12".
                String counter = (selectedImageIndex + 1) + " / " + allScreenshots.length;
                int counterColor = (textAlpha << 24) | 0x55FFFF;
                context.method_51433(field_22793, counter, (this.field_22789 - field_22793.method_1727(counter)) / 2, 28, counterColor, true);
            }
        }
    }

    private void renderGalleryView(class_332 context, int mouseX, int mouseY, float delta) {
        // Header and footer gradients
        context.method_25296(0, 0, this.field_22789, 45, 0xDD000000, 0x44000000);
        context.method_25296(0, this.field_22790 - 40, this.field_22789, this.field_22790, 0x44000000, 0xDD000000);

        // Render Header Text
        String titleStr = "Screenshot Gallery (" + allScreenshots.length + ")";
        context.method_25300(field_22793, titleStr, this.field_22789 / 2, 12, 0x55FFFF);

        // --- SMOOTH EASING FOR MOUSE SCROLL ---
        float lerpSpeed = 0.3f * delta;
        // Each frame closes 30% of the remaining gap per unit of delta, so scrolling eases out
        // instead of jumping.
        currentScrollOffset += (targetScrollOffset - currentScrollOffset) * lerpSpeed;

        // Easing runs before this check, so the offset still settles when the list is empty.
        if (allScreenshots.length == 0) {
            String emptyMsg = "No screenshots found";
            int emptyMsgWidth = field_22793.method_1727(emptyMsg);
            int centerY = this.field_22790 / 2 - 20;
            context.method_51433(field_22793, emptyMsg, (this.field_22789 - emptyMsgWidth) / 2, centerY, 0xAAAAAA, true);
            
            String hintMsg = "Press F2 in-game to take a screenshot";
            int hintMsgWidth = field_22793.method_1727(hintMsg);
            context.method_51433(field_22793, hintMsg, (this.field_22789 - hintMsgWidth) / 2, centerY + 15, 0x666666, true);
            return;
        }

        int cellW = getThumbSize();
        // Cells are 16:9: 0.5625 is 9/16, so a thumbnail size of 160 gives 90.
        int cellH = (int)(cellW * 0.5625f);
        int totalRowWidth = getColumns() * (cellW + PADDING);
        int startX = (this.field_22789 - totalRowWidth) / 2;

        for (int i = 0; i < allScreenshots.length; i++) {
            int row = i / getColumns();
            int col = i % getColumns();
            
            int imgX = startX + col * (cellW + PADDING);
            // Position uses the eased scroll offset
            int imgY = LIST_TOP + row * (cellH + PADDING + 10) - (int)currentScrollOffset;
            
            // Rows entirely above LIST_TOP or starting below height - 50 are skipped; partly
            // visible rows are still drawn.
            if (imgY + cellH < LIST_TOP || imgY > this.field_22790 - 50) continue;

            File file = allScreenshots[i];
            class_2960 texId = getOrLoadTexture(file);

            // Without cached sizes both default to cellW, a ratio of 1, so an unloaded tile is
            // drawn as a cellH-wide square.
            int originalW = imageWidthCache.getOrDefault(file, cellW);
            int originalH = imageHeightCache.getOrDefault(file, cellW);
            if (originalH == 0) originalH = 1;
            float aspectRatio = (float) originalW / originalH;

            int drawW = cellW; 
            int drawH = cellH;

            // Letterboxing: an image wider than the cell keeps the full width and shrinks its
            // height; otherwise it keeps the full height, so a 4:3 image in a 160x90 cell is drawn
            // 120x90.
            if (aspectRatio > (float) cellW / cellH) {
                drawH = (int) (cellW / aspectRatio);
            } else {
                drawW = (int) (cellH * aspectRatio);
            }

            int drawY = imgY + (cellH - drawH) / 2;
            int drawX = imgX + (cellW - drawW) / 2;

            // Hover Logic
            boolean isHovered = mouseX >= drawX && mouseX <= drawX + drawW && 
                                mouseY >= drawY && mouseY <= drawY + drawH &&
                                mouseY >= LIST_TOP && mouseY < this.field_22790 - 50;

            float targetScale = isHovered ? 1.06f : 1.0f;
            float currentScale = hoverScaleCache.getOrDefault(file, 1.0f);
            // Eases 50% of the gap per unit of delta toward 1.06 while hovered and back to 1.0
            // after.
            currentScale += (targetScale - currentScale) * (0.5f * delta);
            hoverScaleCache.put(file, currentScale);

            int scaledW = (int)(drawW * currentScale);
            int scaledH = (int)(drawH * currentScale);
            // Offsets by half the growth so the zoom stays centred on the tile.
            int scaledX = drawX - (scaledW - drawW) / 2;
            int scaledY = drawY - (scaledH - drawH) / 2;

            // Shadow & Glow
            if (isHovered) {
                context.method_25294(scaledX - 3, scaledY - 3, scaledX + scaledW + 3, scaledY + scaledH + 3, 0x44000000);
                context.method_25294(scaledX - 2, scaledY - 2, scaledX + scaledW + 2, scaledY + scaledH + 2, 0xFFFFFFFF);
            } else {
                context.method_25294(scaledX - 1, scaledY - 1, scaledX + scaledW + 1, scaledY + scaledH + 3, 0x88000000);
                context.method_25294(scaledX - 1, scaledY - 1, scaledX + scaledW + 1, scaledY + scaledH + 1, 0xFF444444);
            }

            // While the texture is still loading, a dark box with "..." stands in for it.
            if (texId != null) {
                context.method_25290(class_10799.field_56883, texId, scaledX, scaledY, 0.0f, 0.0f, scaledW, scaledH, scaledW, scaledH);
            } else {
                context.method_25294(scaledX, scaledY, scaledX + scaledW, scaledY + scaledH, 0xFF222222);
                String loadingText = "...";
                int textWidth = field_22793.method_1727(loadingText);
                context.method_51433(field_22793, loadingText, drawX + (drawW - textWidth) / 2, drawY + (drawH - 8) / 2, 0xFFAAAAAA, false);
            }

            if (isHovered) {
                String fileName = file.getName();
                String dateStr = DATE_FORMAT.format(new Date(file.lastModified()));
                List<class_2561> tooltipLines = List.of(class_2561.method_43470(fileName), class_2561.method_43470("\u00a77" + dateStr));
                // Called inside the loop, so the tooltip is issued as soon as the hovered tile is
                // drawn.
                context.method_51434(field_22793, tooltipLines, mouseX, mouseY);
            }
        }
    }

    /**
     * Previous tick's left-button state; a click counts only on the transition from up to down.
     */
    private boolean wasMouseDown = false;

    @Override
    public void method_25393() {
        super.method_25393();
        if (isFadingIn) { fadeAlpha += FADE_SPEED; if (fadeAlpha >= 1.0f) { fadeAlpha = 1.0f; isFadingIn = false; } }
        // Selection is cleared only when the fade-out reaches 0, and method_25426 then rebuilds
        // the gallery buttons and rescans the folder.
        if (isFadingOut) { fadeAlpha -= FADE_SPEED; if (fadeAlpha <= 0.0f) { fadeAlpha = 0.0f; isFadingOut = false; selectedImage = null; selectedImageId = null; selectedImageIndex = -1; method_25426(); } }

        long currentTime = System.currentTimeMillis();
        // Polls only in gallery mode, at the configured interval, and reloads only when the file
        // count changes, so a rename that keeps the count does not trigger it.
        if (selectedImage == null && currentTime - lastRefreshTime > getRefreshIntervalMs()) {
            lastRefreshTime = currentTime;
            File screenshotDir = new File(field_22787.field_1697, "screenshots");
            if (screenshotDir.exists() && screenshotDir.isDirectory()) {
                File[] files = screenshotDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
                int currentCount = files != null ? files.length : 0;
                if (currentCount != lastScreenshotCount) {
                    lastScreenshotCount = currentCount;
                    loadScreenshots();
                }
            }
        }

        boolean isMouseDown = GLFW.glfwGetMouseButton(field_22787.method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        
        if (isMouseDown && !wasMouseDown && selectedImage == null && !isFadingOut) {
            // Scales the raw cursor position by a ratio of two window dimensions so it matches the
            // coordinates the grid layout uses.
            double mouseX = field_22787.field_1729.method_1603() * (double)field_22787.method_22683().method_4486() / (double)field_22787.method_22683().method_4480();
            double mouseY = field_22787.field_1729.method_1604() * (double)field_22787.method_22683().method_4502() / (double)field_22787.method_22683().method_4507();
            handleThumbnailClick(mouseX, mouseY);
        }
        wasMouseDown = isMouseDown;

        // Held keys act every tick: Page Up and Page Down move 20 per tick, the arrows 10, and all
        // are clamped to the scroll range.
        if (selectedImage == null) {
            if (GLFW.glfwGetKey(field_22787.method_22683().method_4490(), GLFW.GLFW_KEY_PAGE_DOWN) == GLFW.GLFW_PRESS)
                targetScrollOffset = Math.min(maxScrollOffset, targetScrollOffset + 20);
            if (GLFW.glfwGetKey(field_22787.method_22683().method_4490(), GLFW.GLFW_KEY_PAGE_UP) == GLFW.GLFW_PRESS)
                targetScrollOffset = Math.max(0, targetScrollOffset - 20);
            if (GLFW.glfwGetKey(field_22787.method_22683().method_4490(), GLFW.GLFW_KEY_DOWN) == GLFW.GLFW_PRESS)
                targetScrollOffset = Math.min(maxScrollOffset, targetScrollOffset + 10);
            if (GLFW.glfwGetKey(field_22787.method_22683().method_4490(), GLFW.GLFW_KEY_UP) == GLFW.GLFW_PRESS)
                targetScrollOffset = Math.max(0, targetScrollOffset - 10);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (selectedImage == null) {
            // 40 per wheel step, truncated to int so 0.5 gives 20; positive values scroll up
            // because they are subtracted.
            int scrollAmount = (int)(verticalAmount * 40);
            targetScrollOffset = Math.max(0, Math.min(maxScrollOffset, targetScrollOffset - scrollAmount));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Repeats renderGalleryView's layout, but edges are exclusive here and hit-testing uses the
     * unscaled tile, not the hover-enlarged one.
     */
    private void handleThumbnailClick(double mouseX, double mouseY) {
        int cellW = getThumbSize(), cellH = (int)(cellW * 0.5625f);
        int startX = (this.field_22789 - (getColumns() * (cellW + PADDING))) / 2;
        for (int i = 0; i < allScreenshots.length; i++) {
            int row = i / getColumns(), col = i % getColumns();
            int imgX = startX + col * (cellW + PADDING);
            int imgY = LIST_TOP + row * (cellH + PADDING + 10) - (int)currentScrollOffset;
            if (imgY + cellH < LIST_TOP || imgY > this.field_22790 - 50) continue;
            
            File file = allScreenshots[i];
            int originalW = imageWidthCache.getOrDefault(file, cellW), originalH = imageHeightCache.getOrDefault(file, cellW);
            if (originalH == 0) originalH = 1;
            float aspectRatio = (float) originalW / originalH;
            int drawW = cellW, drawH = cellH;
            if (aspectRatio > (float) cellW / cellH) drawH = (int) (cellW / aspectRatio); else drawW = (int) (cellH * aspectRatio);
            int drawY = imgY + (cellH - drawH) / 2, drawX = imgX + (cellW - drawW) / 2;
            
            if (mouseX >= drawX && mouseX < drawX + drawW && mouseY >= drawY && mouseY < drawY + drawH && mouseY >= LIST_TOP && mouseY < this.field_22790 - 50) {
                openFullscreen(file);
                return;
            }
        }
    }

    private void openFullscreen(File file) {
        selectedImage = file;
        // May return null while loading; the draw method keeps retrying from textureCache until
        // the id appears.
        selectedImageId = getOrLoadTexture(file);
        for (int i = 0; i < allScreenshots.length; i++) {
            if (allScreenshots[i].equals(file)) {
                selectedImageIndex = i;
                break;
            }
        }
        // Starts the fade from 0 and swaps to the single-image button row.
        fadeAlpha = 0f; isFadingIn = true; isFadingOut = false; method_25426();
    }

    /**
     * Only sets flags; the tick clears the selection once fadeAlpha reaches 0.
     */
    private void closeFullscreen() { isFadingOut = true; isFadingIn = false; }

    private void navigateImage(int direction) {
        if (allScreenshots.length == 0) return;
        // Adding the length keeps the step non-negative before the modulo: index 0 stepping -1 in
        // a list of 5 lands on 4.
        int newIndex = (selectedImageIndex + direction + allScreenshots.length) % allScreenshots.length;
        File newFile = allScreenshots[newIndex];
        selectedImage = newFile;
        selectedImageId = getOrLoadTexture(newFile);
        selectedImageIndex = newIndex;
    }

    private void confirmDelete() { 
        // Marks the button as already down, so the click that answers the confirm dialog does not
        // count as a new thumbnail click on return.
        wasMouseDown = true; 
        field_22787.method_1507(new class_410(confirmed -> {
            if (confirmed && selectedImage != null) {
                // The texture and size entries are dropped and the texture id released before the
                // file itself is deleted.
                class_2960 id = textureCache.remove(selectedImage);
                imageWidthCache.remove(selectedImage);
                imageHeightCache.remove(selectedImage);
                if (id != null) {
                    field_22787.method_1531().method_4615(id);
                }
                try { 
                    Files.deleteIfExists(selectedImage.toPath()); 
                } catch (Exception e) { 
                    e.printStackTrace(); 
                }
                selectedImage = null; 
                selectedImageId = null; 
                selectedImageIndex = -1;
                // Selection is cleared before returning to this screen, and the folder is
                // rescanned so the deleted file leaves the grid.
                field_22787.method_1507(this); 
                loadScreenshots();
            } else {
                // Showing the confirm screen released every texture: load the open image again
                selectedImageId = getOrLoadTexture(selectedImage);
                field_22787.method_1507(this);
            }
        }, class_2561.method_43470("Delete Screenshot?"), class_2561.method_43470("Delete \"" + selectedImage.getName() + "\"?"))); 
    }

    private class_2960 getOrLoadTexture(File file) {
        // Three outcomes: a loaded file gives its id; a file already loading gives null; otherwise
        // a load is started and null is returned.
        if (textureCache.containsKey(file)) return textureCache.get(file);
        if (loadingFutures.containsKey(file)) return null;
        // The callback runs on field_22787 as its executor, and registration is queued again
        // through execute.
        CompletableFuture<Void> future = ImageUtils.loadNativeImageAsync(file).thenAcceptAsync(nativeImage -> {
            if (nativeImage != null) {
                field_22787.execute(() -> {
                    // The screen was closed meanwhile: its cache is gone, so keep no texture for it
                    if (field_22787.field_1755 != this) {
                        nativeImage.close();
                        return;
                    }
                    imageWidthCache.put(file, nativeImage.method_4307());
                    imageHeightCache.put(file, nativeImage.method_4323());
                    class_1043 texture = new class_1043(() -> "gallery_" + file.getName(), nativeImage);
                    // Characters outside a-z, 0-9 and /._- become underscores; the millisecond
                    // prefix gives each load a new id, even for a file loaded before.
                    String safeName = file.getName().toLowerCase().replaceAll("[^a-z0-9/._-]", "_");
                    class_2960 id = class_2960.method_60655("screenshotgallery", "temp_" + System.currentTimeMillis() + "_" + safeName);
                    field_22787.method_1531().method_4616(id, texture);
                    textureCache.put(file, id);
                });
            }
            // Also runs when the image came back null, so a later request for that file starts a
            // new load.
            loadingFutures.remove(file);
        }, field_22787);
        loadingFutures.put(file, future);
        return null;
    }

    @Override public void method_25419() {
        // In single-image mode this starts the fade-out and is ignored while one runs; in gallery
        // mode it returns to the parent screen.
        if (selectedImage != null && !isFadingOut) closeFullscreen();
        else if (selectedImage == null) field_22787.method_1507(parent);
    }

    @Override public void method_25432() {
        // Every registered id is passed to method_4615 before the maps are emptied, so later
        // requests load textures anew.
        textureCache.values().forEach(field_22787.method_1531()::method_4615);
        textureCache.clear();
        imageWidthCache.clear();
        imageHeightCache.clear();
        hoverScaleCache.clear();
    }
}
