package net.evbelix.screenshotgallery.fabric;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Pre-launch entrypoint: sets the {@code java.awt.headless} system property to false.
 */
public class ScreenshotGalleryPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        // Runs at pre-launch so the property is set before any AWT class reads it.
        System.setProperty("java.awt.headless", "false");
    }
}
