/*
 * Loader-neutral access to the config directory, the mod's display name and checks for whether a
 * mod is loaded.
 */
package net.evbelix.screenshotgallery.platform;

import java.nio.file.Path;

public interface PlatformHelper {
    Path getConfigDir();
    String getModName();
    boolean isModLoaded(String modId);
}
