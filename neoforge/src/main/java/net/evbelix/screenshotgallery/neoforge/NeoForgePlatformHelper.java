/*
 * NeoForge implementation of PlatformHelper, located by Services through this exact class name and
 * public no-argument constructor; it reads the config directory from FMLPaths and mod presence
 * from ModList.
 */
package net.evbelix.screenshotgallery.neoforge;

import java.nio.file.Path;

import net.evbelix.screenshotgallery.platform.PlatformHelper;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public class NeoForgePlatformHelper implements PlatformHelper {

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public String getModName() {
        return "Screenshot Gallery";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
