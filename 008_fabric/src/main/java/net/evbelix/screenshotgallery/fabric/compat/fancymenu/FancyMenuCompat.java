/*
 * Provides the FancyMenu compatibility helpers: a one-time init that sets a static flag and logs,
 * a check for whether FancyMenu's customization class can be loaded, and a routine that adds a
 * Gallery button to a pause screen. The button sits at (10, 10), is 70 by 20, and opens
 * GalleryScreen with the current screen as its parent. The two helper methods do not read the init
 * flag.
 */
package net.evbelix.screenshotgallery.fabric.compat.fancymenu;

import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.evbelix.screenshotgallery.mixin.ScreenAccessor;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compatibilité Screenshot Gallery ↔ FancyMenu.
 */
public final class FancyMenuCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("ScreenshotGallery/FancyMenu");

    /**
     * Makes repeated init calls a no-op, so the message is logged only once.
     */
    private static boolean initialized = false;

    private FancyMenuCompat() {}

    // ── Initialisation ───────────────────────────────────────────────────────────

    /**
     * Appelé depuis ScreenshotGalleryFabric.onInitializeClient() si FancyMenu est présent.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        LOGGER.info("FancyMenu detected — enabling compatibility layer");
    }

    // ── API publique ──────────────────────────────────────────────────────────────

    /**
     * Retourne true si l'écran n'est pas null et que la classe ScreenCustomization
     * de FancyMenu est disponible.
     */
    public static boolean isFancyMenuCustomizingScreen(class_437 screen) {
        // Beyond this null check the screen is not inspected, so the result depends only on
        // whether the class resolves.
        if (screen == null) return false;
        try {
            Class.forName(
                "de.keksuccino.fancymenu.customization.ScreenCustomization"
            );
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Ajoute le bouton Gallery au PauseScreen via ScreenAccessor.
     */
    public static void addGalleryButtonToScreen(class_437 screen) {
        // Any screen that is not a class_433 is left unchanged.
        if (!(screen instanceof class_433)) return;
        class_310 mc = class_310.method_1551();
        class_4185 galleryButton = class_4185.method_46430(
                class_2561.method_43470("Gallery"),
                button -> mc.method_1507(new GalleryScreen(screen))
        ).method_46434(10, 10, 70, 20).method_46431();
        // Errors from the accessor are logged and swallowed, so the caller continues without the
        // button.
        try {
            ((ScreenAccessor) screen).invokeAddRenderableWidget(galleryButton);
            LOGGER.debug("Gallery button added to PauseScreen via FancyMenu compat");
        } catch (Exception e) {
            LOGGER.warn("Failed to add Gallery button via ScreenAccessor", e);
        }
    }
}
