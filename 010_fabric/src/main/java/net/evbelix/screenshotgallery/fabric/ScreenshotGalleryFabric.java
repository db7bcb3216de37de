/*
 * Fabric client entry point: on client start it logs a message and touches the configuration
 * singleton, and it offers a static helper that forwards a parent class_437 to the shared config
 * screen factory.
 */
package net.evbelix.screenshotgallery.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.gui.ConfigScreenFactory;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotGalleryFabric implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotGalleryFabric.class);

    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing Screenshot Gallery (Fabric 26.1)");
        // The returned instance is discarded; the call only makes sure the singleton is built
        // during client initialization.
        ScreenshotGalleryConfig.getInstance(); // Initialize config
    }

    public static class_437 createConfigScreen(class_437 parent) {
        return ConfigScreenFactory.createConfigScreen(parent);
    }
}
