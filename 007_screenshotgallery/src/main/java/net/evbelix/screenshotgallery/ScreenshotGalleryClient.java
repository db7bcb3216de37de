/*
 * Client-side entry point that only logs a startup message; its public mod id and logger are
 * static, so other code can share them.
 */
package net.evbelix.screenshotgallery;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class ScreenshotGalleryClient implements ClientModInitializer {
    public static final String MOD_ID = "screenshotgallery";
    /**
     * The logger is named by MOD_ID, so this mod's log lines carry that id.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        LOGGER.info("Screenshot Gallery Client initialized!");
    }
}
