/*
 * Sets up the client logger and switches AWT out of headless mode so that copying images to the
 * clipboard can work. If the toolkit fails to start, it logs a warning instead of throwing.
 */
package net.evbelix.screenshotgallery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotGalleryClient {
    public static final String MOD_ID = "screenshotgallery";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static void init() {
        // Must run before anything first loads the AWT toolkit, because the headless choice is
        // fixed once AWT starts.
        System.setProperty("java.awt.headless", "false");
        try {
            java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
            LOGGER.info("AWT toolkit initialized: {}", tk.getClass().getSimpleName());
        } catch (Throwable t) {
            LOGGER.warn("AWT toolkit init failed - clipboard image copy may not work: {}", t.getMessage());
        }
        LOGGER.info("Screenshot Gallery Client initialized!");
    }
}
