/*
 * Lets the user drag a preview of the gallery button over a mock pause-menu layout, storing where
 * it snaps in the shared config. A left press on the preview starts a drag and records the grab
 * offset. Each drag event maps the pointer to the nearest row slot plus a side and an offset,
 * written into buttonRow, buttonSide and buttonRowOffset, and release ends the drag. Rendering
 * reads those same fields back through the config's getButtonX, getButtonWidth and
 * getButtonHeight, so the preview follows every change. Closing saves the config and returns to
 * the parent.
 */
package net.evbelix.screenshotgallery.gui;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class PositionEditorScreen extends class_437 {
    /**
     * Texture drawn inside the preview when the square style is on.
     */
    private static final class_2960 CAMERA_ICON = class_2960.method_60655("screenshotgallery", "textures/gui/camera_icon.png");
    private final class_437 parent;
    private final ScreenshotGalleryConfig config;
    /**
     * True only between a left press on the preview and the next left release.
     */
    private boolean dragging = false;
    /**
     * Horizontal distance from the preview's left edge to the press point, subtracted later so the
     * button does not jump under the cursor. A press at x 130 on a button at 100 gives 30; a
     * pointer at 200 then places the left edge at 170.
     */
    private int dragGrabOffsetX = 0;

    public PositionEditorScreen(class_437 parent, ScreenshotGalleryConfig config) {
        super(class_2561.method_43470("Edit Gallery Button Position"));
        this.parent = parent;
        this.config = config;
    }

    /**
     * Asks FabricLoader by reflection whether "modmenu" is loaded. It is called on every frame and
     * every drag event, so the layout follows the answer live.
     */
    private boolean hasModsButton() {
        try {
            Class<?> fabricLoader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = fabricLoader.getMethod("getInstance").invoke(null);
            return (boolean) fabricLoader.getMethod("isModLoaded", String.class).invoke(instance, "modmenu");
        } catch (Exception e) {
            return true; // Assume the Mods row is present if the loader can't be queried
        }
    }

    /**
     * Rows are 20 px tall with 4 px gaps, so six rows take 140 px and five take 116. With a height
     * of 480 and six rows, the menu starts at (480 - 140) / 2 = 170.
     */
    private int getStartY() {
        boolean hasMods = hasModsButton();
        int totalRows = hasMods ? 6 : 5;
        int totalMenuHeight = (totalRows * 20) + ((totalRows - 1) * 4);
        return (this.field_22790 - totalMenuHeight) / 2;
    }

    /**
     * Adds three footer buttons 30 px above the bottom edge, covering cx-155..cx-60, cx-50..cx+50
     * and cx+60..cx+155.
     */
    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        int footerY = this.field_22790 - 30;

        method_37063(class_4185.method_46430(class_2561.method_43470("Reset (Top Left)"), button -> {
            // Row -1 is the strip at y 10 above the menu; side 0 with offset 0 puts the button at
            // its starting edge there.
            config.buttonRow = -1;
            config.buttonSide = 0;
            config.buttonRowOffset = 0;
        }).method_46434(cx - 155, footerY, 95, 20).method_46431());

        // Toggle style button
        method_37063(class_4185.method_46430(class_2561.method_43470("Style: " + (config.squareButton ? "Square" : "Normal")), button -> {
            config.squareButton = !config.squareButton;
            // The label is replaced in place because method_25426 is not run again after the
            // toggle.
            button.method_25355(class_2561.method_43470("Style: " + (config.squareButton ? "Square" : "Normal")));
        }).method_46434(cx - 50, footerY, 100, 20).method_46431());

        // Done uses the same close method overridden below, so closing by either path saves.
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> this.method_25419())
                .method_46434(cx + 60, footerY, 95, 20).method_46431());
    }

    @Override
    public void method_25419() {
        // Saves before switching screens; when field_22787 is null, the config is still saved but
        // no screen is opened.
        config.save();
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * Candidate slots are y 10 for row -1, then startY + 24·k for each menu row, one more when
     * modmenu is present. Each slot is compared by its centre, 10 px below its top.
     */
    private void updateSnapPosition(int mouseX, int mouseY) {
        int startY = getStartY();
        boolean hasMods = hasModsButton();

        int[] candidateY;
        int[] candidateRow;

        if (hasMods) {
            candidateY = new int[]{10, startY, startY + 24, startY + 48, startY + 72, startY + 96, startY + 120};
            candidateRow = new int[]{-1, 0, 1, 2, 3, 4, 5};
        } else {
            candidateY = new int[]{10, startY, startY + 24, startY + 48, startY + 72, startY + 96};
            candidateRow = new int[]{-1, 0, 1, 2, 3, 4};
        }

        int bestIndex = 0;
        int minDiff = Integer.MAX_VALUE;

        for (int i = 0; i < candidateY.length; i++) {
            // The strict comparison keeps the earlier slot on a tie. With startY 170 and mouseY
            // 205, the diffs are 185, 25 and 1, so row 1 wins.
            int diff = Math.abs(mouseY - (candidateY[i] + 10));
            if (diff < minDiff) {
                minDiff = diff;
                bestIndex = i;
            }
        }

        int targetRow = candidateRow[bestIndex];
        config.buttonRow = targetRow;

        int bw = config.getButtonWidth();
        int menuLeft = this.field_22789 / 2 - 102;
        int menuRight = this.field_22789 / 2 + 102;

        // In the top strip, the side comes from which half the pointer is in. On the left, the
        // offset is the left edge minus a 10 px margin. On the right, it is the gap to a 10 px
        // right margin: width 400, bw 70 and left edge 300 give 400 - 70 - 10 - 300 = 20.
        if (targetRow == -1) {
            if (mouseX < this.field_22789 / 2) {
                config.buttonSide = 0;
                config.buttonRowOffset = Math.max(0, mouseX - dragGrabOffsetX - 10);
            } else {
                config.buttonSide = 1;
                config.buttonRowOffset = Math.max(0, this.field_22789 - bw - 10 - (mouseX - dragGrabOffsetX));
            }
        } else {
            // Beside a menu row, the button is kept 4 px clear of the menu's ±102 px span and 4 px
            // inside the screen edge. The left offset grows away from the menu: width 400 and bw
            // 70 give maxLeftX 24, so a left edge at 10 stores 14. The right offset grows outward
            // from menuRight + 4.
            if (mouseX < this.field_22789 / 2) {
                config.buttonSide = 0;
                int maxLeftX = menuLeft - bw - 4;
                int curX = Math.max(4, Math.min(mouseX - dragGrabOffsetX, maxLeftX));
                config.buttonRowOffset = Math.max(0, maxLeftX - curX);
            } else {
                config.buttonSide = 1;
                int minRightX = menuRight + 4;
                int curX = Math.max(minRightX, Math.min(mouseX - dragGrabOffsetX, this.field_22789 - bw - 4));
                config.buttonRowOffset = Math.max(0, curX - minRightX);
            }
        }
    }

    /**
     * Uses the mock layout rather than the real pause screen: row 2 with startY 170 gives 218.
     */
    public int getEditorButtonY() {
        if (config.buttonRow == -1) {
            return 10;
        }
        return getStartY() + (config.buttonRow * 24);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Footer buttons get the click first, so a press on them never starts a drag.
        boolean handled = super.method_25402(click, doubled);
        if (handled) return true;

        if (click.method_74245() == 0) {
            int bw = config.getButtonWidth();
            int bh = config.getButtonHeight();
            int bx = config.getButtonX(this.field_22789);
            int by = getEditorButtonY();

            // The hit test includes both edges and uses the editor's own row y, the same box used
            // for hover in rendering.
            if (click.comp_4798() >= bx && click.comp_4798() <= bx + bw && click.comp_4799() >= by && click.comp_4799() <= by + bh) {
                dragging = true;
                dragGrabOffsetX = (int) Math.round(click.comp_4798() - bx);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // Coordinates are rounded to ints before snapping; any other drag goes to the default
        // handling.
        if (dragging && click.method_74245() == 0) {
            updateSnapPosition((int) Math.round(click.comp_4798()), (int) Math.round(click.comp_4799()));
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (click.method_74245() == 0) {
            // Any left release ends the drag, wherever the pointer is, before the default handling
            // runs.
            dragging = false;
        }
        return super.method_25406(click);
    }

    /**
     * Flat fill with 1 px lighter top and left edges and darker bottom and right edges. Text is
     * centred, with a vertical inset of (h - 8) / 2, so 6 px for h = 20.
     */
    private void renderMockButton(class_332 context, String text, int x, int y, int w, int h) {
        // Flat background with a simple bevel border
        context.method_25294(x, y, x + w, y + h, 0xFF353535);
        context.method_25294(x, y, x + w, y + 1, 0xFF555555); // top highlight
        context.method_25294(x, y, x + 1, y + h, 0xFF555555); // left highlight
        context.method_25294(x, y + h - 1, x + w, y + h, 0xFF202020); // bottom shadow
        context.method_25294(x + w - 1, y, x + w, y + h, 0xFF202020); // right shadow

        // Text centered
        context.method_51433(this.field_22793, text, x + (w - this.field_22793.method_1727(text)) / 2, y + (h - 8) / 2, 0xFFAAAAAA, false);
    }

    /**
     * The draw order puts the gradient first, then mock rows, the screen's widgets, the headings,
     * and the draggable preview last so it paints over everything. The mock rows sit at startY +
     * 24·k, matching the snap slots.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // 1. Dark gradient background overlay
        ctx.method_25296(0, 0, this.field_22789, this.field_22790, 0xD010141A, 0xE0080B0E);

        // 2. Render mock vanilla pause menu buttons to show contextual layout
        int cx = this.field_22789 / 2;
        int startY = getStartY();

        // Header
        String menuTitle = "Game Menu";
        ctx.method_51433(this.field_22793, menuTitle, cx - this.field_22793.method_1727(menuTitle) / 2, startY - 24, 0xFFFFFFFF, false);

        boolean hasMods = hasModsButton();

        // Back to Game (Row 0)
        renderMockButton(ctx, "Back to Game", cx - 102, startY, 204, 20);
        // Advancements & Statistics (Row 1)
        renderMockButton(ctx, "Advancements", cx - 102, startY + 24, 98, 20);
        renderMockButton(ctx, "Statistics", cx + 4, startY + 24, 98, 20);
        // Give Feedback & Report Bugs (Row 2)
        renderMockButton(ctx, "Give Feedback", cx - 102, startY + 48, 98, 20);
        renderMockButton(ctx, "Report Bugs", cx + 4, startY + 48, 98, 20);

        if (hasMods) {
            // Mods (Row 3)
            renderMockButton(ctx, "Mods", cx - 102, startY + 72, 204, 20);
            // Options & Open to LAN (Row 4)
            renderMockButton(ctx, "Options...", cx - 102, startY + 96, 98, 20);
            renderMockButton(ctx, "Open to LAN", cx + 4, startY + 96, 98, 20);
            // Save and Quit to Title (Row 5)
            renderMockButton(ctx, "Save and Quit to Title", cx - 102, startY + 120, 204, 20);
        } else {
            // Options & Open to LAN (Row 3)
            renderMockButton(ctx, "Options...", cx - 102, startY + 72, 98, 20);
            renderMockButton(ctx, "Open to LAN", cx + 4, startY + 72, 98, 20);
            // Save and Quit to Title (Row 4)
            renderMockButton(ctx, "Save and Quit to Title", cx - 102, startY + 96, 204, 20);
        }

        // Render the screen's own widgets
        super.method_25394(ctx, mouseX, mouseY, delta);

        // 3. Sticky overlay heading
        String titleStr = "Edit Gallery Button Position";
        ctx.method_51433(this.field_22793, titleStr, (this.field_22789 - this.field_22793.method_1727(titleStr)) / 2, 8, 0xFFFFFFFF, false);

        String hintStr = "Drag the button to snap to any row and slide left or right";
        ctx.method_51433(this.field_22793, hintStr, (this.field_22789 - this.field_22793.method_1727(hintStr)) / 2, 20, 0xFF88CC88, false);

        // 4. Draw interactive Draggable Gallery button
        int bx = config.getButtonX(this.field_22789);
        int by = getEditorButtonY();
        int bw = config.getButtonWidth();
        int bh = config.getButtonHeight();

        // Drag guideline horizontal line
        if (dragging) {
            // Guide line through the vertical centre of a 20 px slot while dragging.
            ctx.method_25294(0, by + 10, this.field_22789, by + 11, 0x4455FF55);
        }

        boolean hover = mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh;
        // Dragging colours take precedence over hover colours.
        int btnBg = dragging ? 0xFF4A4A4A : (hover ? 0xFF4A4A4A : 0xFF353535);
        int btnBorderTop = dragging ? 0xFF55FF55 : (hover ? 0xFFFFFFFF : 0xFF666666);
        int btnBorderBottom = dragging ? 0xFF22AA22 : (hover ? 0xFFCCCCCC : 0xFF202020);

        // Background & border
        ctx.method_25294(bx, by, bx + bw, by + bh, btnBg);
        ctx.method_25294(bx, by, bx + bw, by + 1, btnBorderTop);
        ctx.method_25294(bx, by, bx + 1, by + bh, btnBorderTop);
        ctx.method_25294(bx, by + bh - 1, bx + bw, by + bh, btnBorderBottom);
        ctx.method_25294(bx + bw - 1, by, bx + bw, by + bh, btnBorderBottom);

        // Square style draws the 15×15 icon 2 px in from the top-left corner in place of the text
        // label.
        if (config.squareButton) {
            ctx.method_25290(class_10799.field_56883,
                    CAMERA_ICON, bx + 2, by + 2, 0f, 0f, 15, 15, 15, 15);
        } else {
            // Text label
            String label = "Gallery";
            ctx.method_51433(this.field_22793, label, bx + (bw - this.field_22793.method_1727(label)) / 2, by + (bh - 8) / 2, 0xFFFFFFFF, false);
        }
    }
}
