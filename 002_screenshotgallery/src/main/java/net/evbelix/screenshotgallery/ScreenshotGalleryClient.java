/*
 * Holds the mod id and a shared logger; init sets the java.awt.headless system property to false,
 * then logs that startup finished.
 */
package net.evbelix.screenshotgallery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenshotGalleryClient {
	public static final String MOD_ID = "screenshotgallery";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	public static void init() {
		System.setProperty("java.awt.headless", "false");
		LOGGER.info("Screenshot Gallery Client initialized!");
	}
}
