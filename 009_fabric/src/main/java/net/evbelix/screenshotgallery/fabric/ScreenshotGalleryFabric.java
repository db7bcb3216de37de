/*
 * Sets up the client side of the screenshot gallery: it reads the config instance, registers the
 * open-gallery key and checks that key at the end of every client tick. When the fancymenu mod is
 * loaded it also calls the compat layer's init and hooks screen initialization so every pause
 * screen gets a "Gallery" button. The static fancyMenuLoaded flag records whether that compat init
 * succeeded and can be read through isFancyMenuLoaded.
 */
package net.evbelix.screenshotgallery.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.evbelix.screenshotgallery.GalleryKeyBinding;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.fabric.compat.fancymenu.FancyMenuCompat;
import net.evbelix.screenshotgallery.gui.ConfigScreenFactory;
import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.evbelix.screenshotgallery.mixin.ScreenAccessor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric client entry point.
 */
public class ScreenshotGalleryFabric implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotGalleryFabric.class);
    /**
     * Written only during onInitializeClient, so reads before that return false.
     */
    private static boolean fancyMenuLoaded = false;

    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing Screenshot Gallery (Fabric 26.3)");
        // The returned instance is discarded; only the call itself matters here.
        ScreenshotGalleryConfig.getInstance();
        KeyMappingHelper.registerKeyMapping(GalleryKeyBinding.OPEN_GALLERY);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The while loop drains every press queued since the last tick, so a press made with
            // no player or while a screen is open is consumed and dropped, not held for later.
            while (GalleryKeyBinding.OPEN_GALLERY.consumeClick()) {
                if (client.player != null && client.gui.screen() == null) {
                    // A null parent means the gallery has no previous screen to return to.
                    client.setScreenAndShow(new GalleryScreen(null));
                }
            }
        });

        // FancyMenu compat
        fancyMenuLoaded = FabricLoader.getInstance().isModLoaded("fancymenu");
        if (fancyMenuLoaded) {
            LOGGER.info("FancyMenu detected \u2014 activating compatibility layer");
            try {
                FancyMenuCompat.init();
            } catch (Throwable t) {
                LOGGER.warn("Failed to initialize FancyMenu compat (this is non-fatal)", t);
                // Only the flag is reset; the button hook below is still registered.
                fancyMenuLoaded = false;
            }
            // Register screen event handler for custom PauseScreen
            registerScreenEventButton();
        }
    }

    /**
     * Uses Fabric's ScreenEvents.AFTER_INIT to inject the gallery button
     * into any PauseScreen.
     */
    private void registerScreenEventButton() {
        // AFTER_INIT fires after each screen init, including re-inits such as a resize, so the
        // button is added again each time the screen rebuilds its widgets.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof PauseScreen) {
                ScreenAccessor accessor = (ScreenAccessor) screen;
                // The button sits at x=10, y=10 and is 70 wide and 20 tall. Clicking it passes the
                // pause screen as the gallery's parent.
                Button galleryButton = Button.builder(
                        Component.literal("Gallery"),
                        button -> client.setScreenAndShow(new GalleryScreen(screen))
                ).bounds(10, 10, 70, 20).build();
                accessor.invokeAddRenderableWidget(galleryButton);
                LOGGER.debug("Gallery button added to PauseScreen via ScreenEvents (FancyMenu compat)");
            }
        });
    }

    public static boolean isFancyMenuLoaded() {
        return fancyMenuLoaded;
    }

    public static Screen createConfigScreen(Screen parent) {
        return ConfigScreenFactory.createConfigScreen(parent);
    }
}
