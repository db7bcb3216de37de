/*
 * Shows the PNG files in the "screenshots" folder under field_1697 as a scrollable grid of
 * thumbnails, and opens a picked one in a larger view with buttons to step through, copy, reveal,
 * or delete it. Images load off the calling thread through getOrLoadTexture, which records pending
 * loads in loadingFutures and fills textureCache and the size maps back on field_22787. Until an
 * id arrives, the grid draws a dark placeholder. A non-null selectedImage switches both the button
 * set chosen by method_25426 and the drawing path. fadeAlpha, stepped in method_25393, animates
 * the large view in and out, and the end of a fade-out clears the selection. Cell layout math is
 * repeated in loadScreenshots, renderGalleryView and method_25402, so the three must change
 * together.
 */
package net.evbelix.screenshotgallery.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.util.ImageUtils;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.opengl.GL11;

public class GalleryScreen extends class_437 {

    /**
     * Screen shown again by the grid's Back button and by method_25419.
     */
    private final class_437 parent;
    /**
     * A non-null selectedImage means the large view is showing or still fading out.
     * selectedImageId may stay null until that file's texture arrives, and selectedImageIndex is
     * the position in allScreenshots that navigateImage steps from.
     */
    private File selectedImage = null;
    private class_2960 selectedImageId = null;
    private int selectedImageIndex = -1;

    /**
     * Starts and falls back to an empty array rather than null, so every loop and length check can
     * run without a null test.
     */
    private File[] allScreenshots = new File[0];
    /**
     * PADDING is the gap between columns. Rows add 10 more, so the row pitch is cellH + 20.
     * LIST_TOP is both the grid's first row and the upper clip line for drawing and hit tests.
     */
    private static final int PADDING = 10, LIST_TOP = 32;

    /**
     * Read from the config on every call, so a changed setting affects the next frame and the next
     * scroll-limit calculation.
     */
    private int getColumns() {
        return ScreenshotGalleryConfig.getInstance().getColumns();
    }

    private int getThumbSize() {
        return ScreenshotGalleryConfig.getInstance().getThumbnailSize();
    }

    /**
     * Keyed by File: an entry exists only while that file's load is pending, which stops each
     * frame from starting a second load of the same image.
     */
    private final Map<File, CompletableFuture<Void>> loadingFutures = new HashMap<>();
    /**
     * Only this map is emptied in method_25432. The size and hover maps keep their entries across
     * that.
     */
    private final Map<File, class_2960> textureCache = new HashMap<>();
    private final Map<File, Integer> imageWidthCache = new HashMap<>();
    private final Map<File, Integer> imageHeightCache = new HashMap<>();
    /**
     * Per-file animated thumbnail scale, carried between frames so the hover zoom eases instead of
     * jumping.
     */
    private final Map<File, Float> hoverScaleCache = new HashMap<>();

    /**
     * currentScrollOffset chases targetScrollOffset each frame, and wheel input and
     * loadScreenshots keep the target within 0..maxScrollOffset.
     */
    private float currentScrollOffset = 0;
    private float targetScrollOffset = 0;
    private int maxScrollOffset = 0;

    /**
     * cycleSortMode walks values() in declaration order and wraps, so adding a constant here adds
     * a step to the Sort button.
     */
    private enum SortMode {
        DATE_DESC("Newest First"),
        DATE_ASC("Oldest First");

        private final String displayName;

        SortMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private SortMode sortMode = SortMode.DATE_DESC;
    private class_4185 sortButton;

    /**
     * fadeAlpha rises or falls by FADE_SPEED per tick: 0 → 0.35 → 0.7 → 1.0 (1.05 clamped), so
     * each fade lasts three ticks.
     */
    private float fadeAlpha = 0f;
    private boolean isFadingIn = false, isFadingOut = false;
    private static final float FADE_SPEED = 0.35f;

    /**
     * Starting at 0 makes the first tick with no selection always due for a folder check.
     */
    private long lastRefreshTime = 0;

    private long getRefreshIntervalMs() {
        return ScreenshotGalleryConfig.getInstance().getRefreshIntervalMs();
    }

    private int lastScreenshotCount = 0;
    /**
     * Zero puts the last copy far in the past, so the copied notice stays hidden until Copy is
     * pressed.
     */
    private long copyNotificationTime = 0;

    public GalleryScreen(class_437 parent) {
        super(class_2561.method_43470("Screenshot Gallery"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Called again by openFullscreen and at the end of a fade-out, so the button set always
        // matches the current mode.
        if (selectedImage != null) {
            initFullscreen();
            return;
        }
        initGallery();
    }

    private void initFullscreen() {
        method_37067();
        // Six buttons centred on the screen with 10 px gaps: Prev spans center-215..-165, and so
        // on, through Next at center+165..+215, a 430 px row.
        int buttonY = this.field_22790 - 30;
        int center = this.field_22789 / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("◀ Prev"), button -> navigateImage(-1)).method_46434(center - 215, buttonY, 50, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> closeFullscreen()).method_46434(center - 155, buttonY, 70, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Copy"), button -> {
            ImageUtils.copyImageToClipboard(selectedImage);
            // The timestamp drives the two-second copied notice in renderFullscreenView.
            copyNotificationTime = System.currentTimeMillis();
        }).method_46434(center - 75, buttonY, 70, 20).method_46431());
        // Opens the folder holding the selected file rather than the file itself.
        method_37063(class_4185.method_46430(class_2561.method_43470("Go To"), button -> class_156.method_668().method_672(selectedImage.getParentFile())).method_46434(center + 5, buttonY, 70, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), button -> confirmDelete()).method_46434(center + 85, buttonY, 70, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Next ▶"), button -> navigateImage(1)).method_46434(center + 165, buttonY, 50, 20).method_46431());
    }

    private void initGallery() {
        method_37067();
        int bottomY = this.field_22790 - 28;
        method_37063(class_4185.method_46430(class_2561.method_43470("Open Folder"), button -> class_156.method_668().method_672(new File(this.field_22787.field_1697, "screenshots"))).method_46434(20, bottomY, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> this.field_22787.method_1507(parent)).method_46434(this.field_22789 / 2 - 50, bottomY, 100, 20).method_46431());
        // The order is only applied while loading, so the list is reloaded right after the mode
        // changes.
        sortButton = class_4185.method_46430(class_2561.method_43470("Sort: " + sortMode.getDisplayName()), button -> {
            cycleSortMode();
            loadScreenshots();
        }).method_46434(this.field_22789 - 150, bottomY, 130, 20).method_46431();
        method_37063(sortButton);
        // Runs on every rebuild, so returning from the large view also rescans and re-sorts the
        // folder.
        loadScreenshots();
    }

    private void cycleSortMode() {
        // Wraps by ordinal: DATE_ASC is 1, and (1 + 1) % 2 = 0 gives DATE_DESC.
        sortMode = SortMode.values()[(sortMode.ordinal() + 1) % SortMode.values().length];
        if (sortButton != null) sortButton.method_25355(class_2561.method_43470("Sort: " + sortMode.getDisplayName()));
    }

    private void loadScreenshots() {
        File screenshotDir = new File(this.field_22787.field_1697, "screenshots");
        if (!screenshotDir.exists() || !screenshotDir.isDirectory()) {
            allScreenshots = new File[0];
            return;
        }

        // The filter lowercases the name, so ".PNG" files are listed too. listFiles returns null
        // when the directory can't be read, which the next check handles.
        File[] files = screenshotDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        if (files == null) {
            allScreenshots = new File[0];
            return;
        }

        // Arrays.sort on objects is stable, so files with equal modification times keep the order
        // listFiles gave them.
        Arrays.sort(files, (f1, f2) -> switch (sortMode) {
            case DATE_DESC -> Long.compare(f2.lastModified(), f1.lastModified());
            case DATE_ASC -> Long.compare(f1.lastModified(), f2.lastModified());
        });

        allScreenshots = files;

        // Thumbnails use a 16:9 cell
        int cellH = (int) (getThumbSize() * 0.5625f);
        // Ceiling division: 7 files in 3 columns gives (7 + 2) / 3 = 3 rows.
        int rowCount = (allScreenshots.length + getColumns() - 1) / getColumns();
        // With a thumbnail size of 160, cellH is 90 and the pitch is 110, so 3 rows are 330 px
        // tall.
        int contentHeight = rowCount * (cellH + PADDING + 10);

        // The grid's visible band runs from LIST_TOP to 50 px above the bottom. With a height of
        // 240 that is 158 px, which makes maxScrollOffset 330 - 158 = 172.
        int viewableHeight = this.field_22790 - LIST_TOP - 50;
        maxScrollOffset = Math.max(0, contentHeight - viewableHeight);
        // Clamping the target after the list shrinks lets the eased offset slide back instead of
        // showing empty space past the last row.
        targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        // Pick up a texture that finished loading after the image was selected
        if (selectedImage != null && selectedImageId == null) selectedImageId = textureCache.get(selectedImage);
        if (selectedImage != null && selectedImageId != null) {
            // The grid gets -1, -1 as the mouse position, so no thumbnail under the large view
            // counts as hovered. Until the id is known, only the grid is drawn.
            renderGalleryView(context, -1, -1, delta);
            renderFullscreenView(context, mouseX, mouseY);
        } else {
            renderGalleryView(context, mouseX, mouseY, delta);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderFullscreenView(class_332 context, int mouseX, int mouseY) {
        // Maps fadeAlpha 0..1 to alpha 0..220, shifted into the top byte of black ARGB to dim the
        // grid.
        int overlayAlpha = (int) (fadeAlpha * 220f);
        if (overlayAlpha > 0) context.method_25294(0, 0, this.field_22789, this.field_22790, overlayAlpha << 24);

        int availableWidth = this.field_22789 - 80, availableHeight = this.field_22790 - 100;
        float aspectRatio = 16f / 9f;
        if (imageWidthCache.containsKey(selectedImage)) {
            aspectRatio = (float) imageWidthCache.get(selectedImage) / imageHeightCache.get(selectedImage);
        }

        int imgWidth, imgHeight;
        // A wider-than-image area is limited by height. For a 480×270 screen the area is 400×170,
        // a ratio of 2.35 > 1.78, so the height is 170 and the width is 302.
        if ((float) availableWidth / availableHeight > aspectRatio) {
            imgHeight = availableHeight;
            imgWidth = (int) (imgHeight * aspectRatio);
        } else {
            imgWidth = availableWidth;
            imgHeight = (int) (imgWidth / aspectRatio);
        }

        int imgX = (this.field_22789 - imgWidth) / 2, imgY = 40;
        // The image grows from 95% to full size during the fade-in: at alpha 0.7 the scale is
        // 0.985, and the rounded size is re-centred in the full box.
        float scale = fadeAlpha < 1.0f ? 0.95f + (0.05f * fadeAlpha) : 1.0f;
        int sW = Math.round(imgWidth * scale), sH = Math.round(imgHeight * scale);
        int sX = imgX + (imgWidth - sW) / 2, sY = imgY + (imgHeight - sH) / 2;
        // The full texture size is passed as both region and texture size, so the whole image is
        // sampled into the scaled box.
        int oW = imageWidthCache.getOrDefault(selectedImage, imgWidth);
        int oH = imageHeightCache.getOrDefault(selectedImage, imgHeight);

        // The 8 px offset translucent shadow is drawn first, then a 1 px white border just outside
        // the image.
        context.method_25294(sX + 8, sY + 8, (sX + sW) + 8, (sY + sH) + 8, 0x60000000);
        context.method_49601(sX - 1, sY - 1, sW + 2, sH + 2, 0xFFFFFFFF);
        context.method_51452();
        RenderSystem.setShaderTexture(0, selectedImageId);
        // GL_NEAREST filtering is set on the bound texture, so scaled screenshots take the nearest
        // texel instead of blended ones.
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        context.method_25293(selectedImageId, sX, sY, sW, sH, 0.0f, 0.0f, oW, oH, oW, oH);
        context.method_51452();

        if (fadeAlpha > 0.5f) {
            // The file name fades in over the second half of the fade. At fadeAlpha 0.75, (0.25 ×
            // 2 × 255) gives alpha 127.
            int textAlpha = (int) ((fadeAlpha - 0.5f) * 2f * 255f);
            int textColor = (textAlpha << 24) | 0xFFFFFF;
            class_2561 nameText = class_2561.method_43470(selectedImage.getName());
            // Keeps the name at least 15 px from the top when the image starts near it.
            int textY = Math.max(15, sY - 15);
            context.method_51439(this.field_22793, nameText, (this.field_22789 - this.field_22793.method_27525(nameText)) / 2, textY, textColor, true);
        }

        long timeSinceCopy = System.currentTimeMillis() - copyNotificationTime;
        if (timeSinceCopy < 2000) {
            float alpha = 1.0f;
            // Fully opaque for 1500 ms, then fades over 500 ms: at 1750 ms the alpha is 0.5, about
            // 127, applied to green.
            if (timeSinceCopy > 1500) alpha = 1.0f - (float) (timeSinceCopy - 1500) / 500f;
            int color = ((int) (alpha * 255f) << 24) | 0x00FF00;
            class_2561 copiedText = class_2561.method_43470("Copied to Clipboard!");
            context.method_51439(this.field_22793, copiedText, (this.field_22789 - this.field_22793.method_27525(copiedText)) / 2, imgY + imgHeight + 10, color, true);
        }
    }

    private void renderGalleryView(class_332 context, int mouseX, int mouseY, float delta) {
        if (selectedImage == null) {
            String titleStr = "Screenshot Gallery (" + allScreenshots.length + ")";
            context.method_25300(this.field_22793, titleStr, this.field_22789 / 2, 12, 0x55FFFF);
        }

        // Each frame covers 0.3 × delta of the remaining gap. With a 100 px gap and a delta of 1,
        // the offset moves 30 px.
        currentScrollOffset += (targetScrollOffset - currentScrollOffset) * (0.3f * delta);

        if (allScreenshots.length == 0) {
            context.method_25300(this.field_22793, "No screenshots found", this.field_22789 / 2, this.field_22790 / 2, 0xAAAAAA);
            return;
        }

        int cellW = getThumbSize();
        int cellH = (int) (cellW * 0.5625f);
        int startX = (this.field_22789 - (getColumns() * (cellW + PADDING))) / 2;

        for (int i = 0; i < allScreenshots.length; i++) {
            int row = i / getColumns(), col = i % getColumns();
            int x = startX + col * (cellW + PADDING);
            int y = LIST_TOP + row * (cellH + PADDING + 10) - (int) currentScrollOffset;

            // Skips cells wholly above LIST_TOP or starting below the bottom band. Partly visible
            // cells are still drawn.
            if (y + cellH < LIST_TOP || y > this.field_22790 - 50) continue;

            File file = allScreenshots[i];
            // Only cells that pass the cull reach this call, so images load lazily as they scroll
            // into view.
            class_2960 texId = getOrLoadTexture(file);
            float currentScale = hoverScaleCache.getOrDefault(file, 1.0f);
            // Hover also needs the pointer inside the list band, so a cell scrolled under the
            // title or buttons never reacts.
            boolean hovered = mouseX >= x && mouseX <= x + cellW && mouseY >= y && mouseY <= y + cellH && mouseY >= LIST_TOP && mouseY < this.field_22790 - 50;
            float targetScale = hovered ? 1.06f : 1.0f;
            currentScale += (targetScale - currentScale) * (0.5f * delta);
            hoverScaleCache.put(file, currentScale);
            int scaledW = Math.round(cellW * currentScale), scaledH = Math.round(cellH * currentScale);
            // Growth is split on both sides: a 160-wide cell at scale 1.06 becomes 170 wide and
            // moves 5 px left.
            int scaledX = x - (scaledW - cellW) / 2, scaledY = y - (scaledH - cellH) / 2;

            if (texId != null) {
                int oW = imageWidthCache.getOrDefault(file, cellW), oH = imageHeightCache.getOrDefault(file, cellH);
                context.method_25294(scaledX + 4, scaledY + 4, (scaledX + scaledW) + 4, (scaledY + scaledH) + 4, 0x40000000);
                int borderColor = hovered ? 0xFFFFFFFF : 0xFF888888;
                context.method_49601(scaledX - 1, scaledY - 1, scaledW + 2, scaledH + 2, borderColor);
                context.method_51452();
                RenderSystem.setShaderTexture(0, texId);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                context.method_25293(texId, scaledX, scaledY, scaledW, scaledH, 0.0f, 0.0f, oW, oH, oW, oH);
                context.method_51452();
                if (hovered) context.method_25294(scaledX, scaledY, scaledX + scaledW, scaledY + scaledH, 0x33FFFFFF);
            } else {
                // Dark placeholder shown while the image is loading or after its load produced
                // nothing.
                context.method_25294(scaledX, scaledY, scaledX + scaledW, scaledY + scaledH, 0xFF222222);
            }
        }
    }

    private class_2960 getOrLoadTexture(File file) {
        // Returns the cached id, or null while a load is pending or has just been started. Callers
        // must accept null and ask again later.
        if (textureCache.containsKey(file)) return textureCache.get(file);
        if (loadingFutures.containsKey(file)) return null;

        // The continuation runs on field_22787 as an executor, and the texture work is queued
        // there again. loadingFutures is emptied even when the image is null, so a failed file is
        // requested anew on a later frame.
        var future = ImageUtils.loadNativeImageAsync(file).thenAcceptAsync(nativeImage -> {
            if (nativeImage != null) {
                this.field_22787.execute(() -> {
                    // The screen was closed meanwhile: its cache is gone, so keep no texture for it
                    if (this.field_22787.field_1755 != this) {
                        nativeImage.close();
                        return;
                    }
                    // Sizes are stored before the id, so any code that sees the id in textureCache
                    // also finds the dimensions.
                    imageWidthCache.put(file, nativeImage.method_4307());
                    imageHeightCache.put(file, nativeImage.method_4323());
                    class_1043 texture = new class_1043(nativeImage);
                    // The current millisecond makes each load's id distinct. The name is
                    // lowercased and characters outside a-z, 0-9, "/", ".", "_", "-" become "_",
                    // so "Shot 1.PNG" becomes "shot_1.png".
                    class_2960 id = class_2960.method_60655("screenshotgallery", "temp_" + System.currentTimeMillis() + "_" + file.getName().toLowerCase().replaceAll("[^a-z0-9/._-]", "_"));
                    this.field_22787.method_1531().method_4616(id, texture);
                    texture.method_4527(false, false);
                    textureCache.put(file, id);
                });
            }
            loadingFutures.remove(file);
        }, this.field_22787);

        loadingFutures.put(file, future);
        return null;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        if (isFadingIn) {
            fadeAlpha = Math.min(1.0f, fadeAlpha + FADE_SPEED);
            // Exact equality works because the value is clamped to exactly 1.0f.
            if (fadeAlpha == 1.0f) isFadingIn = false;
        }
        if (isFadingOut) {
            fadeAlpha = Math.max(0.0f, fadeAlpha - FADE_SPEED);
            // Only when the fade-out ends are the selection cleared and the grid buttons rebuilt,
            // so the image stays drawn while it fades.
            if (fadeAlpha == 0.0f) {
                isFadingOut = false;
                selectedImage = null;
                selectedImageId = null;
                method_25426();
            }
        }
        long currentTime = System.currentTimeMillis();
        // The folder is rescanned only in grid mode and at most once per configured interval. A
        // reload happens only when the PNG count changes.
        if (selectedImage == null && currentTime - lastRefreshTime > getRefreshIntervalMs()) {
            lastRefreshTime = currentTime;
            File[] files = new File(this.field_22787.field_1697, "screenshots").listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
            int count = (files != null) ? files.length : 0;
            if (count != lastScreenshotCount) {
                lastScreenshotCount = count;
                loadScreenshots();
            }
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (selectedImage == null) {
            // Each wheel unit moves 40 px, and a positive amount reduces the offset. From 100, an
            // amount of -1 gives 140, clamped to 0..maxScrollOffset.
            targetScrollOffset = Math.max(0, Math.min(maxScrollOffset, targetScrollOffset - (float) verticalAmount * 40f));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button in grid mode is handled. The hit test reuses the drawing layout
        // with the same eased offset, but on the unscaled cell.
        if (selectedImage == null && button == 0) {
            int cellW = getThumbSize(), cellH = (int) (cellW * 0.5625f);
            int startX = (this.field_22789 - (getColumns() * (cellW + PADDING))) / 2;
            for (int i = 0; i < allScreenshots.length; i++) {
                int row = i / getColumns(), col = i % getColumns();
                int x = startX + col * (cellW + PADDING);
                int y = LIST_TOP + row * (cellH + PADDING + 10) - (int) currentScrollOffset;
                if (mouseX >= x && mouseX < x + cellW && mouseY >= y && mouseY < y + cellH && mouseY >= LIST_TOP && mouseY < this.field_22790 - 50) {
                    openFullscreen(allScreenshots[i]);
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 is the Escape key
        if (selectedImage != null && keyCode == 256) {
            closeFullscreen();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Escape in the grid goes back where the gallery was opened from, as Back does
        this.field_22787.method_1507(parent);
    }

    private void openFullscreen(File file) {
        selectedImage = file;
        // May be null if the image isn't loaded yet, in which case method_25420 picks up the id
        // once it appears.
        selectedImageId = getOrLoadTexture(file);
        for (int i = 0; i < allScreenshots.length; i++) {
            if (allScreenshots[i].equals(file)) {
                selectedImageIndex = i;
                break;
            }
        }
        fadeAlpha = 0f;
        isFadingIn = true;
        isFadingOut = false;
        // Rebuilds the buttons for the large view, with the fade starting from zero.
        method_25426();
    }

    private void closeFullscreen() {
        // Only starts the fade; method_25393 clears the selection when fadeAlpha reaches zero.
        isFadingOut = true;
        isFadingIn = false;
    }

    private void navigateImage(int direction) {
        if (allScreenshots.length == 0) return;
        // Adding the length keeps the sum non-negative: from index 0 with direction -1 and 5
        // files, (0 - 1 + 5) % 5 = 4.
        selectedImageIndex = (selectedImageIndex + direction + allScreenshots.length) % allScreenshots.length;
        selectedImage = allScreenshots[selectedImageIndex];
        selectedImageId = getOrLoadTexture(selectedImage);
    }

    private void confirmDelete() {
        // The dialog text is built now, while selectedImage is still set. The callback runs later,
        // then returns to this same screen in either case.
        this.field_22787.method_1507(new class_410(confirmed -> {
            if (confirmed && selectedImage != null) {
                class_2960 id = textureCache.remove(selectedImage);
                // The id leaves textureCache and is passed to method_4615, as method_25432 does
                // for every cached id.
                if (id != null) this.field_22787.method_1531().method_4615(id);
                selectedImage.delete();
                selectedImage = null;
                // The rescan drops the deleted file, and the cleared selection means the grid is
                // drawn again.
                loadScreenshots();
            }
            // Showing the confirm screen released every texture: load the open image again
            if (selectedImage != null) selectedImageId = getOrLoadTexture(selectedImage);
            this.field_22787.method_1507(this);
        }, class_2561.method_43470("Delete Screenshot?"), class_2561.method_43470("Delete \"" + selectedImage.getName() + "\"?")));
    }

    @Override
    public void method_25432() {
        // Hands every cached id to method_4615 and empties the map, so the next getOrLoadTexture
        // call loads the image again.
        textureCache.values().forEach(this.field_22787.method_1531()::method_4615);
        textureCache.clear();
    }
}
