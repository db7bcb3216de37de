package net.evbelix.screenshotgallery.gui;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class PositionEditorScreen extends Screen {

    private static final ResourceLocation CAMERA_ICON =
            ResourceLocation.fromNamespaceAndPath("screenshotgallery", "textures/gui/camera_icon.png");

    private final Screen parent;
    private final ScreenshotGalleryConfig config;
    private boolean dragging = false;
    // Horizontal grab offset: tracks where on the button the user clicked.
    // Keeps movement 1:1 with the cursor instead of instantly snapping to center.
    private int dragGrabOffsetX = 0;

    public PositionEditorScreen(Screen parent, ScreenshotGalleryConfig config) {
        super(Component.literal("Edit Gallery Button Position"));
        this.parent = parent;
        this.config = config;
    }

    /** Returns true when Mod Menu is installed and adds a "Mods" button to the pause menu. */
    private boolean hasModsButton() {
        // Looked up by name so this code has no direct link to the Fabric loader. Under any other
        // loader the lookup throws and the catch path is taken.
        try {
            Class<?> fabricLoader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = fabricLoader.getMethod("getInstance").invoke(null);
            return (Boolean) fabricLoader.getMethod("isModLoaded", String.class).invoke(instance, "modmenu");
        } catch (Exception e) {
            return true; // Default to 6 rows
        }
    }

    /** Returns the y-coordinate of the first row of the pause-menu grid, centered on screen. */
    private int getStartY() {
        boolean hasMods = hasModsButton();
        int totalRows = hasMods ? 6 : 5;
        // Rows are 20 tall with 4-pixel gaps. Six rows take 6*20 + 5*4 = 140; five rows take 5*20
        // + 4*4 = 116.
        int totalMenuHeight = totalRows * 20 + (totalRows - 1) * 4;
        // For example, height 240 with six rows gives (240 - 140) / 2 = 50.
        return (height - totalMenuHeight) / 2;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // Footer buttons are 20 tall and sit 10 pixels above the bottom edge.
        int footerY = height - 30;

        // Reset Position button
        // row=-1 (toolbar), side=0 (left), rowOffset=0  →  top-left corner
        addRenderableWidget(Button.builder(Component.literal("Reset (Top Left)"), button -> {
            // Row -1 is the toolbar row at y = 10 (see getEditorButtonY).
            config.buttonRow = -1;
            config.buttonSide = 0;
            config.buttonRowOffset = 0;
        }).bounds(cx - 155, footerY, 95, 20).build());

        // Toggle Square Mode button
        addRenderableWidget(Button.builder(
                Component.literal("Style: " + (config.squareButton ? "Square" : "Normal")),
                button -> {
                    config.squareButton = !config.squareButton;
                    button.setMessage(Component.literal("Style: " + (config.squareButton ? "Square" : "Normal")));
                })
                .bounds(cx - 50, footerY, 100, 20)
                .build());

        // Done button
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(cx + 60, footerY, 95, 20)
                .build());
    }

    @Override
    public void onClose() {
        // Saves on every close, not only through Done, before the parent screen is restored.
        config.save();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Snapping logic — call with true screen coordinates.
     *
     * Row selection uses raw mouseY (not adjusted by grab offset) so the cursor's
     * vertical target stays pinned to whichever row it's over, regardless of where
     * the grab point is on the button.
     *
     * Horizontal position uses (mouseX - dragGrabOffsetX) so the button moves 1:1
     * with the cursor. The button never instantly snaps its full width to the mouse.
     */
    private void updateSnapPosition(int mouseX, int mouseY) {
        int startY = getStartY();
        boolean hasMods = hasModsButton();

        // candidateY and candidateRow are paired by index, so they must keep the same length and
        // order. Entry 0 is the toolbar. Row n sits at startY + 24n, the same spacing
        // getEditorButtonY uses.
        int[] candidateY = hasMods
                ? new int[] { 10, startY,       startY + 24, startY + 48, startY + 72, startY + 96, startY + 120 }
                : new int[] { 10, startY,       startY + 24, startY + 48, startY + 72, startY + 96 };
        int[] candidateRow = hasMods
                ? new int[] { -1, 0, 1, 2, 3, 4, 5 }
                : new int[] { -1, 0, 1, 2, 3, 4 };

        // Snap row by cursor Y only — grab offset does not affect which row is targeted
        int bestIndex = 0;
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < candidateY.length; i++) {
            // The +10 compares against the middle of a 20-tall row. The strict < keeps the earlier
            // entry on a tie.
            int diff = Math.abs(mouseY - (candidateY[i] + 10));
            if (diff < minDiff) {
                minDiff = diff;
                bestIndex = i;
            }
        }

        int targetRow = candidateRow[bestIndex];
        config.buttonRow = targetRow;

        int bw = config.getButtonWidth();
        // 102 is half of the 204-wide menu block drawn in render().
        int menuLeft  = width / 2 - 102;  // menu block left edge
        int menuRight = width / 2 + 102;  // menu block right edge

        // The side follows which half of the screen the cursor is in, not where the button is.
        // Crossing the centre line flips the side and remeasures the offset.
        if (targetRow == -1) {
            // Toolbar: full horizontal range, y always pinned to 10
            if (mouseX < width / 2) {
                config.buttonSide = 0;
                // For example, mouseX 60 grabbed 15 in gives left edge 45, so the offset is 35. It
                // is clamped at 0 but has no upper limit.
                config.buttonRowOffset = Math.max(0, (mouseX - dragGrabOffsetX) - 10);
            } else {
                config.buttonSide = 1;
                // The offset counts from a 10-pixel right margin. For example, width 400 and bw 60
                // give 330; mouseX 300 grabbed 10 in gives x 290, so the offset is 40.
                config.buttonRowOffset = Math.max(0, (width - bw - 10) - (mouseX - dragGrabOffsetX));
            }
        } else {
            if (mouseX < width / 2) {
                config.buttonSide = 0;
                // Slide between the screen edge and the left menu edge; offset counts leftward from the menu
                int maxLeftX = menuLeft - bw - 4;
                int curX = Math.max(4, Math.min(mouseX - dragGrabOffsetX, maxLeftX));
                config.buttonRowOffset = Math.max(0, maxLeftX - curX);
            } else {
                config.buttonSide = 1;
                // Slide between the right menu edge and the screen edge; offset counts rightward from the menu
                int minRightX = menuRight + 4;
                // curX is clamped between menuRight + 4 and width - bw - 4. The lower bound wins
                // when the two cross.
                int curX = Math.max(minRightX, Math.min(mouseX - dragGrabOffsetX, width - bw - 4));
                config.buttonRowOffset = Math.max(0, curX - minRightX);
            }
        }
    }

    /**
     * Returns the current screen-space Y position of the editor button,
     * shared by the mouse handling and render() so both stay in sync.
     */
    public int getEditorButtonY() {
        if (config.buttonRow == -1) return 10;
        // Uses the same 24-pixel row spacing as candidateY in updateSnapPosition.
        return getStartY() + config.buttonRow * 24;
    }

    @Override
    public boolean mouseClicked(double rawMouseX, double rawMouseY, int button) {
        // Footer widgets get the click first. The draggable button is drawn by hand, so it is not
        // a widget.
        boolean handled = super.mouseClicked(rawMouseX, rawMouseY, button);
        if (handled) return true;

        if (button == 0) {
            int bw = config.getButtonWidth();
            int bh = config.getButtonHeight();
            int bx = config.getButtonX(width);
            int by = getEditorButtonY();

            // Inclusive edges, the same test as the hover check in render(). Keep both in step.
            if (rawMouseX >= bx && rawMouseX <= bx + bw && rawMouseY >= by && rawMouseY <= by + bh) {
                dragging = true;
                // Record where on the button the user grabbed it horizontally
                dragGrabOffsetX = (int) Math.round(rawMouseX - bx);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double rawMouseX, double rawMouseY, int button, double dragX, double dragY) {
        if (dragging && button == 0) {
            updateSnapPosition((int) Math.round(rawMouseX), (int) Math.round(rawMouseY));
            return true;
        }
        return super.mouseDragged(rawMouseX, rawMouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double rawMouseX, double rawMouseY, int button) {
        // Any left release ends the drag, wherever the cursor is.
        if (button == 0) dragging = false;
        return super.mouseReleased(rawMouseX, rawMouseY, button);
    }

    // -----------------------------------------------------------------------
    // Mock button renderer
    // -----------------------------------------------------------------------

    private void renderMockButton(GuiGraphics graphics, String text, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xFF353535);
        graphics.fill(x, y, x + w, y + 1, 0xFF555555);
        graphics.fill(x, y, x + 1, y + h, 0xFF555555);
        graphics.fill(x, y + h - 1, x + w, y + h, 0xFF202020);
        graphics.fill(x + w - 1, y, x + w, y + h, 0xFF202020);
        // Vertical centring assumes text 8 pixels tall.
        graphics.drawString(font, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2, 0xFFAAAAAA, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Drawn first, so the mock menu and button paint over what super draws.
        super.render(graphics, mouseX, mouseY, delta);

        int cx = width / 2;
        int startY = getStartY();

        // --- Mock vanilla Pause/Game Menu ---
        String menuTitle = "Game Menu";
        graphics.drawString(font, menuTitle, cx - font.width(menuTitle) / 2, startY - 24, 0xFFFFFFFF, false);

        boolean hasMods = hasModsButton();

        // Mock rows must line up with candidateY, and the 204 width with menuLeft and menuRight.
        renderMockButton(graphics, "Back to Game", cx - 102, startY, 204, 20);
        renderMockButton(graphics, "Advancements", cx - 102, startY + 24, 98, 20);
        renderMockButton(graphics, "Statistics", cx + 4, startY + 24, 98, 20);
        renderMockButton(graphics, "Give Feedback", cx - 102, startY + 48, 98, 20);
        renderMockButton(graphics, "Report Bugs", cx + 4, startY + 48, 98, 20);

        if (hasMods) {
            renderMockButton(graphics, "Mods", cx - 102, startY + 72, 204, 20);
            renderMockButton(graphics, "Options...", cx - 102, startY + 96, 98, 20);
            renderMockButton(graphics, "Open to LAN", cx + 4, startY + 96, 98, 20);
            renderMockButton(graphics, "Save and Quit to Title", cx - 102, startY + 120, 204, 20);
        } else {
            renderMockButton(graphics, "Options...", cx - 102, startY + 72, 98, 20);
            renderMockButton(graphics, "Open to LAN", cx + 4, startY + 72, 98, 20);
            renderMockButton(graphics, "Save and Quit to Title", cx - 102, startY + 96, 204, 20);
        }

        // --- Instructions ---
        String titleStr = "Edit Gallery Button Position";
        graphics.drawString(font, titleStr, (width - font.width(titleStr)) / 2, 8, 0xFFFFFFFF, false);

        String hintStr = "Drag the button to snap to any row and slide left or right";
        graphics.drawString(font, hintStr, (width - font.width(hintStr)) / 2, 20, 0xFF88CC88, false);

        // --- Draggable Gallery Button ---
        int bx = config.getButtonX(width);
        int by = getEditorButtonY();
        int bw = config.getButtonWidth();
        int bh = config.getButtonHeight();

        // Faint horizontal guide line tracking the dragged row
        if (dragging) {
            // by + 10 is the middle of the 20-tall row. The alpha of 0x44 keeps the line faint.
            graphics.fill(0, by + 10, width, by + 11, 0x4455FF55);
        }

        boolean hover = mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh;

        // Dragging styling takes precedence over hover.
        int btnBg = dragging ? 0xFF4A4A4A : (hover ? 0xFF4A4A4A : 0xFF353535);
        int btnBorderTop = dragging ? 0xFF55FF55 : (hover ? 0xFFFFFFFF : 0xFF666666);
        int btnBorderBottom = dragging ? 0xFF22AA22 : (hover ? 0xFFCCCCCC : 0xFF202020);

        graphics.fill(bx, by, bx + bw, by + bh, btnBg);
        graphics.fill(bx, by, bx + bw, by + 1, btnBorderTop);
        graphics.fill(bx, by, bx + 1, by + bh, btnBorderTop);
        graphics.fill(bx, by + bh - 1, bx + bw, by + bh, btnBorderBottom);
        graphics.fill(bx + bw - 1, by, bx + bw, by + bh, btnBorderBottom);

        if (config.squareButton) {
            graphics.blit(CAMERA_ICON, bx + 2, by + 2, 0.0f, 0.0f, 15, 15, 15, 15);
        } else {
            String label = "Gallery";
            graphics.drawString(font, label, bx + (bw - font.width(label)) / 2, by + (bh - 8) / 2, 0xFFFFFFFF, false);
        }
    }
}
