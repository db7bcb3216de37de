package net.evbelix.screenshotgallery.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8662;

public class GalleryButtonFactory {

    private static final class_2960 CAMERA_SPRITE = class_2960.method_60655("screenshotgallery", "pause_menu/gallery");

    /**
     * Returns the top y of a button row, and row -1 is the fixed top strip at y 10. Other rows
     * come from the screen's widgets that are 20 high and whose x is within 15 of width/2 - 102.
     * Their y values are deduplicated and sorted, so row 0 is the topmost. A null screen or an
     * out-of-range row falls through to the math below.
     */
    public static int getRowYFromScreen(class_437 screen, int buttonRow, int fallbackHeight) {
        if (buttonRow == -1) {
            return 10;
        }
        if (screen != null) {
            List<Integer> rowYs = new ArrayList<>();
            for (class_364 child : screen.method_25396()) {
                if (child instanceof class_339 widget) {
                    if (widget.method_25364() == 20 && Math.abs(widget.method_46426() - (screen.field_22789 / 2 - 102)) <= 15) {
                        if (!rowYs.contains(widget.method_46427())) {
                            rowYs.add(widget.method_46427());
                        }
                    }
                }
            }
            Collections.sort(rowYs);
            if (buttonRow >= 0 && buttonRow < rowYs.size()) {
                return rowYs.get(buttonRow);
            }
        }
        // Fallback math
        int totalMenuHeight = 140;
        // Assumes a 140px block centred vertically with a 24px row pitch. For example, height 240
        // gives startY 50, so row 2 sits at 98.
        int startY = (fallbackHeight - totalMenuHeight) / 2;
        return startY + (buttonRow * 24);
    }

    /**
     * Creates the floating Gallery button to be placed on the Pause Screen.
     */
    public static class_339 createPauseButton(int screenWidth, int screenHeight, class_437 parentScreen) {
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();
        int x = config.getButtonX(screenWidth);
        // y comes from the live parent screen, so the button lines up with its real rows rather
        // than estimated ones.
        int y = getRowYFromScreen(parentScreen, config.buttonRow, screenHeight);

        if (config.squareButton) {
            class_8662 btn = class_8662.method_52723(class_2561.method_43470("Screenshot Gallery"),
                            button -> {
                                class_310 mc = class_310.method_1551();
                                if (mc != null) {
                                    mc.method_1507(new GalleryScreen(parentScreen));
                                }
                            }, true)
                    .method_52725(20)
                    .method_52727(CAMERA_SPRITE, 15, 15)
                    .method_52724();
            btn.method_48229(x, y);
            return btn;
        } else {
            // Both styles open GalleryScreen with parentScreen and skip the open when the client
            // instance is null.
            return class_4185.method_46430(class_2561.method_43470("Gallery"),
                            button -> {
                                class_310 mc = class_310.method_1551();
                                if (mc != null) {
                                    mc.method_1507(new GalleryScreen(parentScreen));
                                }
                            })
                    .method_46434(x, y, 70, 20)
                    .method_46431();
        }
    }

    /**
     * Injects a dedicated Gallery button on the Title Screen, below the lowest main button.
     * Buttons at or below the new row are shifted down to make room.
     */
    public static void injectTitleScreenButton(class_437 screen, Consumer<class_339> addWidget) {
        // 1. Check if the button has already been added to the screen
        for (class_364 child : screen.method_25396()) {
            // The check matches the literal "Gallery" label, so a repeat call adds nothing. Any
            // other button with exactly that label also suppresses the insert.
            if (child instanceof class_4185 btn) {
                if (btn.method_25369() != null && "Gallery".equals(btn.method_25369().getString())) {
                    return;
                }
            }
        }

        // 2. Skip when FancyMenu is installed
        try {
            // The loader is reached by reflection, so there is no compile-time dependency. Any
            // reflection failure means the button is still added.
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loaderClass.getMethod("getInstance").invoke(null);
            boolean isFancyMenuLoaded = (boolean) loaderClass.getMethod("isModLoaded", String.class).invoke(instance, "fancymenu");

            if (isFancyMenuLoaded) {
                return;
            }
        } catch (Exception ignored) {
            // Ignore if loader class missing or reflection errors
        }

        // 3. Detect vanilla main buttons (about 200px wide, centered, above the bottom edge)
        int startY = screen.field_22790 / 4 + 48;
        // Starting at startY + 48 means only lower widgets can move it. It ends as the largest y
        // among centred widgets 190–210 wide that sit above height - 30. For example, height 240
        // gives startY 108 and a default of 156.
        int highestMainY = startY + 48; // Default value if none found

        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget) {
                if (widget.method_25368() >= 190 && widget.method_25368() <= 210) {
                    // Check if it's roughly centered horizontally (centered widgets have x = width/2 - 100)
                    if (Math.abs(widget.method_46426() - (screen.field_22789 / 2 - 100)) <= 10) {
                        if (widget.method_46427() < screen.field_22790 - 30 && widget.method_46427() > highestMainY) {
                            highestMainY = widget.method_46427();
                        }
                    }
                }
            }
        }

        // 4. Position the Gallery button 24px below the lowest main button
        int galleryY = highestMainY + 24;

        // 5. Shift buttons at and below galleryY to prevent overlap
        int shift = 24;
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget) {
                // Drops every widget at or below galleryY by one 24px row, except those within
                // 10px of the bottom edge.
                if (widget.method_46427() >= galleryY && widget.method_46427() < screen.field_22790 - 10) { // Avoid shifting widgets at the very bottom edge
                    widget.method_46419(widget.method_46427() + shift);
                }
            }
        }

        // 6. Add the dedicated Gallery button
        int galleryX = screen.field_22789 / 2 - 100;
        class_4185 galleryBtn = class_4185.method_46430(
                        class_2561.method_43470("Gallery"),
                        button -> {
                            class_310 mc = class_310.method_1551();
                            if (mc != null) {
                                mc.method_1507(new GalleryScreen(screen));
                            }
                        })
                .method_46434(galleryX, galleryY, 200, 20)
                .method_46431();

        // The button is added after the shift loop, so it is never shifted itself.
        addWidget.accept(galleryBtn);
    }
}
