/*
 * Fabric implementation of the platform abstraction, answering config-directory and loaded-mod
 * queries through the FabricLoader singleton.
 */
package net.evbelix.screenshotgallery.fabric;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.evbelix.screenshotgallery.platform.PlatformHelper;

public class FabricPlatformHelper implements PlatformHelper {
    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public String getModName() {
        // Fixed literal, not read from mod metadata.
        return "Screenshot Gallery";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }
}
