/*
 * Fabric client entry point that logs startup and touches the configuration singleton so settings
 * load early, plus a static helper that delegates config-screen creation to the shared factory.
 */
package net.evbelix.screenshotgallery.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.gui.ConfigScreenFactory;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotGalleryFabric implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotGalleryFabric.class);

    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing Screenshot Gallery (Fabric 26.1)");
        // Load the configuration at startup
        ScreenshotGalleryConfig.getInstance();
    }

    /**
     * Static, so callers can build the screen without an instance; the parent is only passed
     * through to the factory.
     */
    public static Screen createConfigScreen(Screen parent) {
        return ConfigScreenFactory.createConfigScreen(parent);
    }
}
