package net.evbelix.screenshotgallery.fabric.compat.fancymenu;

import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.evbelix.screenshotgallery.mixin.ScreenAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FancyMenu compatibility layer.
 *
 * FancyMenu classes are only probed by name, so nothing here links
 * against FancyMenu directly.
 */
public final class FancyMenuCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("ScreenshotGallery/FancyMenu");
    /**
     * A plain static flag, neither volatile nor synchronized. It only makes repeated init calls
     * log once.
     */
    private static boolean initialized = false;

    private FancyMenuCompat() {}

    /**
     * Called once from ScreenshotGalleryFabric when FancyMenu is detected.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        LOGGER.info("FancyMenu detected — enabling compatibility layer");
    }

    /**
     * Returns true if the given screen is non-null and FancyMenu's
     * ScreenCustomization class is available. Safe to call even when
     * FancyMenu is not present.
     */
    public static boolean isFancyMenuCustomizingScreen(final Screen screen) {
        // Beyond this null check the screen is not inspected. Any non-null screen gives true
        // whenever the class is present.
        if (screen == null) return false;
        try {
            // Nothing here references FancyMenu statically, so a missing class surfaces as
            // ClassNotFoundException rather than a linkage error.
            Class.forName("de.keksuccino.fancymenu.customization.ScreenCustomization");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Adds the gallery button to a PauseScreen's renderable list via
     * ScreenAccessor. Other screens are left untouched.
     */
    public static void addGalleryButtonToScreen(final Screen screen) {
        // Only pause menus get the button. Every other screen returns before a button is built.
        if (!(screen instanceof PauseScreen)) return;

        Minecraft mc = Minecraft.getInstance();
        // Fixed bounds of 10,10 and 70x20, independent of the configured position. The pause
        // screen is passed to GalleryScreen as its parent.
        Button galleryButton = Button.builder(
                Component.literal("Gallery"),
                button -> mc.setScreen(new GalleryScreen(screen))
        ).bounds(10, 10, 70, 20).build();

        // A failed cast or invoke is logged rather than thrown, so the screen still finishes
        // initialising.
        try {
            ((ScreenAccessor) screen).invokeAddRenderableWidget(galleryButton);
            LOGGER.debug("Gallery button added to PauseScreen via FancyMenu compat");
        } catch (Exception e) {
            LOGGER.warn("Failed to add Gallery button via ScreenAccessor", e);
        }
    }
}
