/*
 * Shows the .png files in the screenshots subfolder of field_22787.field_1697 as a scrolling
 * thumbnail grid, and opens one at a time in an overlay with Prev/Next, Copy, Go To and Delete.
 * selectedImage picks the mode: method_25426 builds the grid buttons when it is null and the
 * fullscreen buttons otherwise, and the render, scroll, click and key handlers branch on it the
 * same way. Thumbnails load asynchronously through ImageUtils. getOrLoadTexture returns null until
 * the texture is registered, so every caller must cope with a missing id. The render and click
 * code recompute the same grid geometry from the config's column count and thumbnail size. The
 * tick method runs the overlay fade, clears the selection when fade-out ends and reloads the list
 * when the file count changes.
 */
package net.evbelix.screenshotgallery.gui;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.evbelix.screenshotgallery.ScreenshotGalleryClient;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.util.ImageUtils;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Main gallery screen for browsing Minecraft screenshots.
 * Supports grid view and fullscreen view.
 */
public class GalleryScreen extends class_437 {
	/**
	 * Screen shown again by the Back button and by method_25419.
	 */
	private final class_437 parent;

	// State
	private File selectedImage = null;
	/**
	 * Texture of the open image; it stays null while that texture loads, and the overlay is drawn
	 * only once it is set.
	 */
	private class_2960 selectedImageId = null;
	/**
	 * Position of selectedImage in allScreenshots, used by navigateImage; -1 until openFullscreen
	 * finds the file.
	 */
	private int selectedImageIndex = -1;

	// Grid View Fields
	private File[] allScreenshots = new File[0];
	private static final int PADDING = 10;
	/**
	 * Top edge of the grid band; cells above it are culled and clicks above it are ignored.
	 */
	private static final int LIST_TOP = 32;
	/**
	 * Read from the config on every call, so the layout follows config changes without rebuilding
	 * the screen.
	 */
	private int getColumns() { return ScreenshotGalleryConfig.getInstance().getColumns(); }
	private int getThumbSize() { return ScreenshotGalleryConfig.getInstance().getThumbnailSize(); }

	// Caches
	private final Map<File, CompletableFuture<Void>> loadingFutures = new HashMap<>();
	/**
	 * Registered texture id per file; method_25432 unregisters and clears all of them, and
	 * confirmDelete drops the deleted file's entry.
	 */
	private final Map<File, class_2960> textureCache = new HashMap<>();
	/**
	 * Real pixel size of each loaded image, used as the source size when drawing and for the
	 * fullscreen aspect ratio.
	 */
	private final Map<File, Integer> imageWidthCache = new HashMap<>();
	private final Map<File, Integer> imageHeightCache = new HashMap<>();
	/**
	 * Current hover zoom per file, eased toward its target each frame.
	 */
	private final Map<File, Float> hoverScaleCache = new HashMap<>();

	// Scrolling
	private float currentScrollOffset = 0;
	/**
	 * currentScrollOffset eases toward this target, which is kept within 0 to maxScrollOffset.
	 */
	private float targetScrollOffset = 0;
	private int maxScrollOffset = 0;

	// Sorting
	private enum SortMode {
		/**
		 * Each label is shown on the sort button; cycleSortMode walks the modes in declaration
		 * order.
		 */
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

	// Fullscreen
	private float fadeAlpha = 0.0f;
	private boolean isFadingIn = false;
	private boolean isFadingOut = false;
	/**
	 * Step per tick: fade-in goes 0.35, 0.70, then 1.0 after clamping, so it takes three ticks.
	 */
	private static final float FADE_SPEED = 0.35f;

	// Refresh backup
	private long lastRefreshTime = 0;
	/**
	 * Starts at 0, so the first check that finds any screenshots triggers a reload.
	 */
	private int lastScreenshotCount = 0;
	private long getRefreshIntervalMs() { return ScreenshotGalleryConfig.getInstance().getRefreshIntervalMs(); }

	// Copy Notification
	private long copyNotificationTime = 0;

	public GalleryScreen(class_437 parent) {
		super(class_2561.method_43470("Screenshot Gallery"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// Also called by openFullscreen and at the end of fade-out, so the button set matches the
		// current mode.
		if (selectedImage != null) {
			initFullscreen();
		} else {
			initGallery();
		}
	}

	// --- Initialization ---

	/**
	 * Sets up UI for fullscreen image view.
	 */
	private void initFullscreen() {
		// Clear existing widgets
		this.method_37067();

		// Add fullscreen buttons
		int buttonY = this.field_22790 - 30;
		// The six buttons are symmetric about centerX: Prev at -215 and Next at +165 are 50 wide,
		// and the four 70-wide actions sit between them, each 10 px apart.
		int centerX = this.field_22789 / 2;

		// Navigation buttons
		this.method_37063(class_4185.method_46430(class_2561.method_43470("◀ Prev"), btn -> navigateImage(-1))
						.method_46434(centerX - 215, buttonY, 50, 20)
						.method_46431());

		// Action buttons
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), btn -> closeFullscreen())
						.method_46434(centerX - 155, buttonY, 70, 20)
						.method_46431());

		// The copy time drives the two-second notice in renderFullscreenView.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Copy"), btn -> {
							ImageUtils.copyImageToClipboard(selectedImage);
							copyNotificationTime = System.currentTimeMillis();
						})
						.method_46434(centerX - 75, buttonY, 70, 20)
						.method_46431());

		// Opens the image's parent directory, not the image itself.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Go To"), btn -> class_156.method_668().method_672(selectedImage.getParentFile()))
						.method_46434(centerX + 5, buttonY, 70, 20)
						.method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), btn -> confirmDelete())
						.method_46434(centerX + 85, buttonY, 70, 20)
						.method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43470("Next ▶"), btn -> navigateImage(1))
						.method_46434(centerX + 165, buttonY, 50, 20)
						.method_46431());
	}

	/**
	 * Sets up UI for gallery grid view.
	 */
	private void initGallery() {
		// Needed because this also runs after fullscreen mode, whose buttons would otherwise
		// remain.
		this.method_37067();

		int bottomY = this.field_22790 - 28;

		// Bottom left - Open Folder
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Open Folder"), btn -> class_156.method_668().method_672(new File(this.field_22787.field_1697, "screenshots")))
						.method_46434(20, bottomY, 100, 20)
						.method_46431());

		// Bottom center - Back
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), btn -> this.field_22787.method_1507(parent))
						.method_46434(this.field_22789 / 2 - 50, bottomY, 100, 20)
						.method_46431());

		// Bottom right - Sort button
		sortButton = class_4185.method_46430(class_2561.method_43470("Sort: " + sortMode.getDisplayName()), btn -> {
							// The new order applies only when the list is loaded, so the list is
							// reloaded right after cycling.
							cycleSortMode();
							loadScreenshots();
						})
						.method_46434(this.field_22789 - 150, bottomY, 130, 20)
						.method_46431();
		// Kept in a field so cycleSortMode can relabel it.
		this.method_37063(sortButton);

		loadScreenshots();
	}

	// --- Data Management ---

	private void cycleSortMode() {
		// Next mode, wrapping: DATE_ASC (ordinal 1) gives (1+1)%2 = 0, which is DATE_DESC.
		sortMode = SortMode.values()[(sortMode.ordinal() + 1) % SortMode.values().length];
		if (sortButton != null) {
			sortButton.method_25355(class_2561.method_43470("Sort: " + sortMode.getDisplayName()));
		}
	}

	/**
	 * Rebuilds allScreenshots from disk and recomputes the scroll limit; a missing folder or
	 * failed listing leaves an empty list and keeps the old limit.
	 */
	private void loadScreenshots() {
		File screenshotDir = new File(this.field_22787.field_1697, "screenshots");
		if (!screenshotDir.exists() || !screenshotDir.isDirectory()) {
			allScreenshots = new File[0];
			return;
		}

		// The extension match ignores case; listFiles returns null on an I/O error, which is
		// handled below.
		File[] files = screenshotDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
		if (files == null) {
			allScreenshots = new File[0];
			return;
		}

		// Apply sorting
		Arrays.sort(files, (f1, f2) -> switch (sortMode) {
			// Ordered by last-modified time; Arrays.sort on objects is stable, so equal times keep
			// the listing order.
			case DATE_DESC -> Long.compare(f2.lastModified(), f1.lastModified());
			case DATE_ASC -> Long.compare(f1.lastModified(), f2.lastModified());
		});

		allScreenshots = files;

		// Calculate max scroll
		int cellH = (int) (getThumbSize() * 0.5625f);
		// Ceiling division: 10 files in 4 columns give (10+3)/4 = 3 rows.
		int rowCount = (allScreenshots.length + getColumns() - 1) / getColumns();
		// The row step is the thumbnail height plus PADDING plus 10, the same step the render and
		// click code use.
		int contentHeight = rowCount * (cellH + PADDING + 10);
		// The visible band runs from LIST_TOP to 50 px above the bottom, the same limits used for
		// culling and hit tests.
		int viewableHeight = this.field_22790 - LIST_TOP - 50;
		// Example: 3 rows of 90+20 = 330 px against a 200 px band allow 130 px of scroll; shorter
		// content gives 0.
		this.maxScrollOffset = Math.max(0, contentHeight - viewableHeight);
		// Pulls the target back if the list got shorter; the current offset then eases after it.
		this.targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);
	}

	// --- Rendering ---

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25420(context, mouseX, mouseY, delta);

		// While the open image is still loading, its id is null and the grid is drawn as usual,
		// with hover.
		if (selectedImage != null && selectedImageId != null) {
			// Render gallery in background (unhovered)
			renderGalleryView(context, -1, -1, delta);
			// Render fullscreen overlay
			renderFullscreenView(context, mouseX, mouseY);
		} else {
			renderGalleryView(context, mouseX, mouseY, delta);
		}
	}

	/**
	 * Renders fullscreen image view.
	 */
	private void renderFullscreenView(class_332 context, int mouseX, int mouseY) {
		// Background overlay with fade
		int overlayAlpha = (int) (fadeAlpha * 220);
		// fadeAlpha 1 gives black at alpha 220 of 255; the shift puts alpha in the top byte of the
		// ARGB colour.
		if (overlayAlpha > 0) {
			context.method_25294(0, 0, this.field_22789, this.field_22790, overlayAlpha << 24);
		}

		// Calculate rendering geometry (centered)
		int availableWidth = this.field_22789 - 80;
		// Leaves 40 px of margin on each side and 100 px vertically; the image top is fixed at y
		// 40.
		int availableHeight = this.field_22790 - 100;

		// Use default 16:9 if not cached yet
		float aspectRatio = (float) imageWidthCache.getOrDefault(selectedImage, 16) / imageHeightCache.getOrDefault(selectedImage, 9);

		// Fits the image in the box: if the box is relatively wider, height limits. Example: an
		// 800x400 box (ratio 2.0) with 16:9 (about 1.78) gives 400 high by 711 wide.
		int imgWidth;
		int imgHeight;
		if ((float) availableWidth / availableHeight > aspectRatio) {
			imgHeight = availableHeight;
			imgWidth = (int) (availableHeight * aspectRatio);
		} else {
			imgWidth = availableWidth;
			imgHeight = (int) (availableWidth / aspectRatio);
		}

		// Centred horizontally only.
		int imgX = (this.field_22789 - imgWidth) / 2;
		int imgY = 40;

		// Animation (Growing)
		float scale = fadeAlpha < 1.0f ? 0.95f + (0.05f * fadeAlpha) : 1.0f;
		// During the fade the image grows from 95% to full size about its final box's centre:
		// fadeAlpha 0.35 gives scale 0.9675.
		int sW = Math.round(imgWidth * scale);
		int sH = Math.round(imgHeight * scale);
		int sX = imgX + (imgWidth - sW) / 2;
		int sY = imgY + (imgHeight - sH) / 2;

		// Draw shadow
		context.method_25294(sX + 8, sY + 8, sX + sW + 8, sY + sH + 8, 0x60000000);
		// Draw border
		context.method_25294(sX - 1, sY - 1, sX + sW + 1, sY, 0xFFFFFFFF);
		context.method_25294(sX - 1, sY + sH, sX + sW + 1, sY + sH + 1, 0xFFFFFFFF);
		context.method_25294(sX - 1, sY, sX, sY + sH, 0xFFFFFFFF);
		context.method_25294(sX + sW, sY, sX + sW + 1, sY + sH, 0xFFFFFFFF);

		// Falls back to the drawn size until the real dimensions are cached.
		int oW = imageWidthCache.getOrDefault(selectedImage, imgWidth);
		int oH = imageHeightCache.getOrDefault(selectedImage, imgHeight);

		context.method_25302(class_10799.field_56883, selectedImageId, sX, sY, 0, 0, sW, sH, oW, oH, oW, oH);

		// Text
		if (fadeAlpha > 0.5f) {
			// The name fades in over the second half of the fade: fadeAlpha 0.75 gives 0.25*2*255
			// = 127 alpha.
			int textAlpha = (int)((fadeAlpha - 0.5f) * 2 * 255);
			int textColor = (textAlpha << 24) | 0xFFFFFF;
			class_2561 nameText = class_2561.method_43470(selectedImage.getName());

			// Check bounds of title
			int textY = Math.max(15, sY - 15);
			// The name sits 15 px above the scaled image but never above y 15.
			context.method_51439(this.field_22793, nameText, (this.field_22789 - this.field_22793.method_27525(nameText)) / 2, textY, textColor, true);
		}

		// Copy Notification
		long timeSinceCopy = System.currentTimeMillis() - copyNotificationTime;
		// Fully opaque for 1.5 s, then fading linearly over 0.5 s: 1750 ms gives alpha 0.5. The
		// initial time of 0 keeps the notice hidden.
		if (timeSinceCopy < 2000) {
			float alpha = 1.0f;
			if (timeSinceCopy > 1500) {
				alpha = 1.0f - ((timeSinceCopy - 1500) / 500.0f);
			}
			int color = ((int)(alpha * 255) << 24) | 0x00FF00;
			class_2561 copiedText = class_2561.method_43470("Copied to Clipboard!");
			context.method_51439(this.field_22793, copiedText, (this.field_22789 - this.field_22793.method_27525(copiedText)) / 2, imgY + imgHeight + 10, color, true);
		}
	}

	/**
	 * Renders gallery grid view with scrolling and virtualization.
	 */
	private void renderGalleryView(class_332 context, int mouseX, int mouseY, float delta) {
		// Only grid mode draws this title; the overlay draws the file name instead.
		if (selectedImage == null) {
			String titleStr = "Screenshot Gallery (" + allScreenshots.length + ")";
			context.method_25300(this.field_22793, titleStr, this.field_22789 / 2, 12, 0x55FFFF);
		}

		// Smooth scrolling interpolation
		this.currentScrollOffset += (targetScrollOffset - currentScrollOffset) * (0.3f * delta);

		// The easing above runs every frame, even with an empty list; it closes 0.3*delta of the
		// gap, e.g. a 100 px gap with delta 1 moves 30 px.
		if (allScreenshots.length == 0) {
			context.method_25300(this.field_22793, "No screenshots found", this.field_22789 / 2, this.field_22790 / 2, 0xAAAAAA);
			return;
		}

		int cellW = getThumbSize();
		int cellH = (int) (cellW * 0.5625f); // 16:9
		// Centres the columns: 4 columns of 160+10 on a width of 854 start at (854-680)/2 = 87.
		int startX = (this.field_22789 - (getColumns() * (cellW + PADDING))) / 2;

		// Render ONLY visible images
		for (int i = 0; i < allScreenshots.length; i++) {
			int row = i / getColumns();
			int col = i % getColumns();

			int imgX = startX + col * (cellW + PADDING);
			// Rows step down from LIST_TOP and shift up by the truncated scroll offset.
			int imgY = LIST_TOP + row * (cellH + PADDING + 10) - (int) currentScrollOffset;

			// Skip if not within bounds
			if (imgY + cellH < LIST_TOP || imgY > this.field_22790 - 50) {
				// Only cells that overlap the band are drawn or loaded, so thumbnails load as they
				// scroll into view.
				continue;
			}

			File file = allScreenshots[i];
			// Null while the texture loads; the cell then gets a placeholder.
			class_2960 texId = getOrLoadTexture(file);

			// Update smooth scale
			float curScale = hoverScaleCache.getOrDefault(file, 1.0f);
			// Hover also needs the pointer inside the band, so a partly hidden cell doesn't react
			// outside it.
			boolean hovered = (mouseX >= imgX && mouseX <= imgX + cellW && mouseY >= imgY && mouseY <= imgY + cellH
					&& mouseY >= LIST_TOP && mouseY < this.field_22790 - 50);
			float targetScale = hovered ? 1.06f : 1.0f;
			// Closes 0.5*delta of the gap toward 1.06 or 1.0 per frame; every visible file gets an
			// entry.
			curScale += (targetScale - curScale) * (0.5f * delta); // Speed
			hoverScaleCache.put(file, curScale);

			int sW = Math.round(cellW * curScale);
			int sH = Math.round(cellH * curScale);
			// The zoom grows the cell about its centre.
			int sX = imgX - (sW - cellW) / 2;
			int sY = imgY - (sH - cellH) / 2;

			if (texId != null) {
				// Falls back to the cell size until the real dimensions are cached.
				int oW = imageWidthCache.getOrDefault(file, cellW);
				int oH = imageHeightCache.getOrDefault(file, cellH);

				// Shadow
				context.method_25294(sX + 4, sY + 4, sX + sW + 4, sY + sH + 4, 0x40000000);
				// Border
				int borderColor = hovered ? 0xFFFFFFFF : 0xFF888888;
				context.method_25294(sX - 1, sY - 1, sX + sW + 1, sY, borderColor);
				context.method_25294(sX - 1, sY + sH, sX + sW + 1, sY + sH + 1, borderColor);
				context.method_25294(sX - 1, sY, sX, sY + sH, borderColor);
				context.method_25294(sX + sW, sY, sX + sW + 1, sY + sH, borderColor);

				context.method_25302(class_10799.field_56883, texId, sX, sY, 0, 0, sW, sH, oW, oH, oW, oH);

				// A translucent white wash marks the hovered cell.
				if (hovered) {
					context.method_25294(sX, sY, sX + sW, sY + sH, 0x33FFFFFF);
				}
			} else {
				// Placeholder
				context.method_25294(sX, sY, sX + sW, sY + sH, 0xFF222222);
			}
		}
	}

	/**
	 * Gets texture from cache or starts async loading.
	 */
	private class_2960 getOrLoadTexture(File file) {
		// Three cases: a cached id, a load in progress (null), or a new load.
		if (textureCache.containsKey(file)) {
			return textureCache.get(file);
		}
		if (loadingFutures.containsKey(file)) {
			return null; // Still loading
		}

		// Start async load
		loadingFutures.put(file, ImageUtils.loadNativeImageAsync(file).thenAcceptAsync(nativeImage -> {
			// The continuation runs on field_22787 as executor. A null image registers nothing and
			// only clears the loading entry, so a later call starts the load again.
			if (nativeImage != null) {
				this.field_22787.execute(() -> {
					// The screen was closed meanwhile: its cache is gone, so keep no texture for it
					if (this.field_22787.field_1755 != this) {
						nativeImage.close();
						return;
					}
					// Store dimensions
					imageWidthCache.put(file, nativeImage.method_4307());
					imageHeightCache.put(file, nativeImage.method_4323());

					class_1043 texture = new class_1043(() -> "gallery_thumb", nativeImage);
					// The id joins the current millis with the lowercased name, each character
					// outside a-z0-9/._- turned into an underscore, so "My Shot.png" becomes
					// "my_shot.png". The time part keeps reloads of the same file distinct.
					class_2960 id = class_2960.method_60655(ScreenshotGalleryClient.MOD_ID, "temp_" + System.currentTimeMillis() + "_" + file.getName().toLowerCase().replaceAll("[^a-z0-9/._-]", "_"));
					// Registers the texture under the id before it is cached, so cached ids are
					// always registered.
					this.field_22787.method_1531().method_4616(id, texture);
					textureCache.put(file, id);
					// Show the image once loaded if it is the one opened in fullscreen
					if (file.equals(selectedImage) && selectedImageId == null) {
						selectedImageId = id;
					}
				});
			}
			// Removed whether or not the load succeeded.
			loadingFutures.remove(file);
		}, this.field_22787));
		// The first request for a file always returns null.
		return null;
	}

	/**
	 * Updates fade alpha for fullscreen transitions.
	 */
	@Override
	public void method_25393() {
		super.method_25393();

		// Fade logic
		if (isFadingIn) {
			// The clamp makes the equality check exact, ending the fade-in at 1.0.
			fadeAlpha = Math.min(1.0f, fadeAlpha + FADE_SPEED);
			if (fadeAlpha == 1.0f) isFadingIn = false;
		}

		if (isFadingOut) {
			fadeAlpha = Math.max(0.0f, fadeAlpha - FADE_SPEED);
			// At the end of fade-out the selection is cleared and method_25426 rebuilds the grid
			// buttons; the overlay stays drawn until then.
			if (fadeAlpha == 0.0f) {
				isFadingOut = false;
				selectedImage = null;
				selectedImageId = null;
				method_25426();
			}
		}

		// Periodic refresh when the number of screenshots changes
		long currentTime = System.currentTimeMillis();
		// Only in grid mode and at most once per configured interval; only a change in the file
		// count triggers a reload.
		if (selectedImage == null && (currentTime - lastRefreshTime) > getRefreshIntervalMs()) {
			lastRefreshTime = currentTime;
			File[] files = new File(this.field_22787.field_1697, "screenshots").listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
			// A failed listing counts as 0 files.
			int count = (files != null) ? files.length : 0;
			if (count != lastScreenshotCount) {
				lastScreenshotCount = count;
				loadScreenshots();
			}
		}
	}

	// --- Interaction ---

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (selectedImage == null) {
			// Each scroll unit moves the target 40 px, and a positive amount scrolls up; the
			// result is clamped to 0 to maxScrollOffset.
			this.targetScrollOffset = Math.max(0, Math.min(maxScrollOffset, targetScrollOffset - (float) verticalAmount * 40));
			return true;
		}
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubleClick) {
		double mouseX = click.comp_4798();
		double mouseY = click.comp_4799();
		int button = click.method_74245();
		// Left button in grid mode only; other clicks go to the superclass handler.
		if (selectedImage == null && button == 0) {
			// Verify if clicked on image
			int cellW = getThumbSize();
			int cellH = (int) (cellW * 0.5625f); // 16:9
			int startX = (this.field_22789 - (getColumns() * (cellW + PADDING))) / 2;

			for (int i = 0; i < allScreenshots.length; i++) {
				int row = i / getColumns();
				int col = i % getColumns();

				int imgX = startX + col * (cellW + PADDING);
				int imgY = LIST_TOP + row * (cellH + PADDING + 10) - (int) currentScrollOffset;

				if (mouseX >= imgX && mouseX < imgX + cellW && mouseY >= imgY && mouseY < imgY + cellH && mouseY >= LIST_TOP && mouseY < this.field_22790 - 50) {
					openFullscreen(allScreenshots[i]);
					return true;
				}
			}
		}
		return super.method_25402(click, doubleClick);
	}

	@Override
	public boolean method_25404(class_11908 keyInput) {
		int keyCode = keyInput.comp_4795(); // keyCode
		// ESC closes fullscreen
		if (selectedImage != null && keyCode == 256) {
			closeFullscreen();
			return true;
		}
		return super.method_25404(keyInput);
	}

	@Override
	public void method_25419() {
		// Escape in the grid goes back where the gallery was opened from, as Back does
		this.field_22787.method_1507(parent);
	}

	/**
	 * Opens a screenshot in fullscreen mode.
	 */
	private void openFullscreen(File file) {
		selectedImage = file;
		// Null if the texture isn't loaded yet; the load callback fills it in once the texture is
		// registered.
		selectedImageId = getOrLoadTexture(file);
		// Find index
		for (int i = 0; i < allScreenshots.length; i++) {
			// Matched by equals; if the file isn't found, the previous index stays.
			if (allScreenshots[i].equals(file)) {
				selectedImageIndex = i;
				break;
			}
		}

		// Restarts the fade from 0 even if one was running.
		fadeAlpha = 0.0f;
		isFadingIn = true;
		isFadingOut = false;
		method_25426(); // Re-init to add fullscreen buttons
	}

	/**
	 * Closes fullscreen view with fade-out animation.
	 */
	private void closeFullscreen() {
		// Only sets flags; the tick method finishes the close when fadeAlpha reaches 0.
		isFadingOut = true;
		isFadingIn = false;
	}

	/**
	 * Navigates between screenshots in fullscreen mode.
	 */
	private void navigateImage(int direction) {
		// Adding the length before the modulo keeps the index non-negative: index 0 with direction
		// -1 in 5 files gives (0-1+5)%5 = 4, the last file.
		if (allScreenshots.length == 0) return;

		// Calculate new index (wrapping)
		selectedImageIndex = (selectedImageIndex + direction + allScreenshots.length) % allScreenshots.length;

		// Switch image (Instant)
		selectedImage = allScreenshots[selectedImageIndex];
		// No fade here; if the target isn't loaded, the id becomes null and only the grid shows
		// until its load completes.
		selectedImageId = getOrLoadTexture(selectedImage);
	}

	/**
	 * Shows confirmation dialog before deleting screenshot.
	 */
	private void confirmDelete() {
		// Opens a confirm screen whose callback decides, then shows this same instance again with
		// its state kept.
		this.field_22787.method_1507(new class_410(confirmed -> {
			if (confirmed && selectedImage != null) {
				// Unregisters the deleted file's texture before removing the file; its size and
				// hover entries remain.
				class_2960 id = textureCache.remove(selectedImage);
				if (id != null) this.field_22787.method_1531().method_4615(id);
				selectedImage.delete();
				// Clearing the selection puts the screen back in grid mode without a fade.
				selectedImage = null;
				// Reload list to update view immediately
				loadScreenshots();
			}
			// Showing the confirm screen released every texture: load the open image again
			if (selectedImage != null) selectedImageId = getOrLoadTexture(selectedImage);
			this.field_22787.method_1507(this);
		}, class_2561.method_43470("Delete Screenshot?"), class_2561.method_43470("Delete \"" + selectedImage.getName() + "\"?")));
	}

	@Override
	public void method_25432() {
		// Unregisters every cached texture; the size and hover caches are kept.
		textureCache.values().forEach(this.field_22787.method_1531()::method_4615);
		textureCache.clear();
	}
}
