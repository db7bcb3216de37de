/*
 * Supplies the Forge side of PlatformHelper: the config folder comes from FMLPaths, the display
 * name is a fixed string, and mod presence is looked up in Forge's ModList.
 */
package net.evbelix.screenshotgallery.forge;

import java.nio.file.Path;

import net.evbelix.screenshotgallery.platform.PlatformHelper;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

public class ForgePlatformHelper implements PlatformHelper {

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
