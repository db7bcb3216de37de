/*
 * Creates the gallery entry buttons for the pause and title screens. The pause button takes its X
 * from the config and its Y from the rows of the live menu, and uses an arithmetic layout when the
 * row cannot be found; it is either a square camera icon or a wide text button. The title-screen
 * path first pushes lower widgets down one row, then adds a full-width button below the main
 * column. Each button opens the gallery screen, passing the screen it was added to as parent.
 */
package net.evbelix.screenshotgallery.gui;

import java.util.function.Consumer;

import net.evbelix.screenshotgallery.ScreenshotGalleryClient;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GalleryButtonFactory {

    private static final ResourceLocation CAMERA_SPRITE =
            ResourceLocation.fromNamespaceAndPath(ScreenshotGalleryClient.MOD_ID, "pause_menu/gallery");

    public static int getRowYFromScreen(Screen screen, int buttonRow, int fallbackHeight) {
        // Row -1 means the top edge, matching the Y the config itself uses for that row.
        if (buttonRow == -1) return 10;

        if (screen != null) {
            java.util.List<Integer> rowYs = new java.util.ArrayList<>();

            // Collect the distinct Y positions of the menu's left-column buttons
            for (net.minecraft.client.gui.components.events.GuiEventListener child : screen.children()) {
                if (child instanceof AbstractWidget widget) {
                    // Counts only widgets 20 high whose left edge lies within 15 of the menu's
                    // left column at width/2 - 102. Each Y is kept only once.
                    if (widget.getHeight() == 20 && Math.abs(widget.getX() - (screen.width / 2 - 102)) <= 15) {
                        if (!rowYs.contains(widget.getY())) {
                            rowYs.add(widget.getY());
                        }
                    }
                }
            }

            java.util.Collections.sort(rowYs);

            // buttonRow indexes the sorted rows from the top, so row 0 is the highest menu button.
            // A row beyond the list, or a null screen, uses the fallback.
            if (buttonRow >= 0 && buttonRow < rowYs.size()) {
                return rowYs.get(buttonRow);
            }
        }

        // The fallback assumes a 140-high menu centred vertically, with 24-pixel rows: height 240
        // and row 2 give 50 + 48 = 98.
        int totalMenuHeight = 140;
        int startY = (fallbackHeight - totalMenuHeight) / 2;
        return startY + buttonRow * 24;
    }

    public static AbstractWidget createPauseButton(int screenWidth, int screenHeight, Screen parentScreen) {
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();

        int x = config.getButtonX(screenWidth);
        int y = getRowYFromScreen(parentScreen, config.buttonRow, screenHeight);

        // Widths 20 and 70 match getButtonWidth, which getButtonX used to compute x.
        if (config.squareButton) {
            // The true flag shows only the icon, so the literal text becomes the button's message
            // rather than visible text.
            SpriteIconButton btn = SpriteIconButton.builder(
                            Component.literal("Screenshot Gallery"),
                            (Button b) -> {
                                Minecraft mc = Minecraft.getInstance();
                                if (mc != null) {
                                    mc.setScreen(new GalleryScreen(parentScreen));
                                }
                            },
                            true)
                    .width(20)
                    .sprite(CAMERA_SPRITE, 15, 15)
                    .build();
            btn.setPosition(x, y);
            return btn;
        } else {
            return Button.builder(
                            Component.literal("Gallery"),
                            (Button b) -> {
                                Minecraft mc = Minecraft.getInstance();
                                if (mc != null) {
                                    mc.setScreen(new GalleryScreen(parentScreen));
                                }
                            })
                    .bounds(x, y, 70, 20)
                    .build();
        }
    }

    public static void injectTitleScreenButton(Screen screen, Consumer<AbstractWidget> addWidget) {
        for (net.minecraft.client.gui.components.events.GuiEventListener child : screen.children()) {
            if (child instanceof Button btn) {
                // Returns early if a Gallery button already exists, so running this again on the
                // same screen adds no duplicate.
                if (btn.getMessage() != null && "Gallery".equals(btn.getMessage().getString())) {
                    return;
                }
            }
        }

        // The search starts below height/4 + 96. It takes the lowest widget that is 190–210 wide
        // and aligned with the centred 200-wide column, ignoring anything within 30 of the bottom
        // edge.
        int startY = screen.height / 4 + 48;
        int highestMainY = startY + 48;
        for (net.minecraft.client.gui.components.events.GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                if (widget.getWidth() >= 190 && widget.getWidth() <= 210 && Math.abs(widget.getX() - (screen.width / 2 - 100)) <= 10) {
                    if (widget.getY() < screen.height - 30 && widget.getY() > highestMainY) {
                        highestMainY = widget.getY();
                    }
                }
            }
        }

        // Example: height 240 with main buttons at 108, 132, 156 and 180 gives a highest row of
        // 180 and a new row at 204.
        int galleryY = highestMainY + 24;

        // Shift everything at or below the new row down to make room
        for (net.minecraft.client.gui.components.events.GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                // Widgets within 10 of the bottom edge stay where they are; everything else from
                // galleryY down moves one 24-pixel row.
                if (widget.getY() >= galleryY && widget.getY() < screen.height - 10) {
                    widget.setY(widget.getY() + 24);
                }
            }
        }

        int galleryX = screen.width / 2 - 100;

        Button galleryBtn = Button.builder(
                        Component.literal("Gallery"),
                        btn -> {
                            Minecraft mc = Minecraft.getInstance();
                            if (mc != null) {
                                mc.setScreen(new GalleryScreen(screen));
                            }
                        })
                .bounds(galleryX, galleryY, 200, 20)
                .build();

        addWidget.accept(galleryBtn);
    }
}
