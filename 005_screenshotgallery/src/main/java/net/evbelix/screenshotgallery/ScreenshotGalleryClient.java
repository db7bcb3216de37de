package net.evbelix.screenshotgallery;

import java.awt.Toolkit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotGalleryClient {
    public static final String MOD_ID = "screenshotgallery";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The headless property is set before the toolkit is first requested, because AWT reads it
     * when the toolkit is created.
     */
    public static void init() {
        // Force AWT headless=false so clipboard image copy works
        System.setProperty("java.awt.headless", "false");
        // Eagerly initialize AWT so it's ready by the time we need it
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            LOGGER.info("AWT toolkit initialized: {}", tk.getClass().getSimpleName());
        } catch (Throwable t) {
            LOGGER.warn("AWT toolkit init failed — clipboard image copy may not work: {}", t.getMessage());
        }

        LOGGER.info("Screenshot Gallery Client initialized!");
    }
}
