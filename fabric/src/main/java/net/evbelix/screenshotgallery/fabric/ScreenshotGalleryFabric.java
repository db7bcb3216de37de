package net.evbelix.screenshotgallery.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.evbelix.screenshotgallery.GalleryKeyBinding;
import net.evbelix.screenshotgallery.ScreenshotGalleryClient;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.fabric.compat.fancymenu.FancyMenuCompat;
import net.evbelix.screenshotgallery.gui.ConfigScreenFactory;
import net.evbelix.screenshotgallery.gui.GalleryButtonFactory;
import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.evbelix.screenshotgallery.mixin.ScreenAccessor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric mod entry point for Screenshot Gallery.
 *
 * <p>Registers the gallery key binding and, when FancyMenu is present, hooks
 * ScreenEvents.AFTER_INIT to add the gallery button to the pause menu.
 */
public class ScreenshotGalleryFabric implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotGalleryFabric.class);

    private static boolean fancyMenuLoaded = false;

    @Override
    public void onInitializeClient() {
        ScreenshotGalleryClient.init();
        LOGGER.info("Initializing Screenshot Gallery (Fabric 26.1)");

        // Load config first
        ScreenshotGalleryConfig.getInstance();

        // Register key binding
        KeyMappingHelper.registerKeyMapping(GalleryKeyBinding.OPEN_GALLERY);

        // Key press listener
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (GalleryKeyBinding.OPEN_GALLERY.consumeClick()) {
                if (client.player != null && client.screen == null) {
                    client.setScreen(new GalleryScreen(null));
                }
            }
        });

        // FancyMenu compatibility — detect and enable if present
        fancyMenuLoaded = FabricLoader.getInstance().isModLoaded("fancymenu");
        if (fancyMenuLoaded) {
            LOGGER.info("FancyMenu detected — activating compatibility layer");
            try {
                FancyMenuCompat.init();
            } catch (Throwable t) {
                LOGGER.warn("Failed to initialize FancyMenu compat (this is non-fatal)", t);
                fancyMenuLoaded = false;
            }
            registerScreenEventButton();
        }
    }

    /**
     * Registers the gallery button using Fabric's ScreenEvents.AFTER_INIT callback.
     *
     * <p>We intercept {@link PauseScreen} after it initialises and add our button.
     */
    private void registerScreenEventButton() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof PauseScreen) {
                ScreenAccessor accessor = (ScreenAccessor) screen;
                accessor.invokeAddRenderableWidget(
                        GalleryButtonFactory.createPauseButton(scaledWidth, scaledHeight, screen));
                LOGGER.debug("Gallery button added to PauseScreen via ScreenEvents (FancyMenu compat)");
            }
        });
    }

    /**
     * Returns true if FancyMenu was detected and the compat layer was initialized.
     */
    public static boolean isFancyMenuLoaded() {
        return fancyMenuLoaded;
    }

    /**
     * Creates the config screen via {@link ConfigScreenFactory}.
     *
     * @param parent the parent screen to return to
     * @return the config screen
     */
    public static Screen createConfigScreen(Screen parent) {
        return ConfigScreenFactory.createConfigScreen(parent);
    }
}
