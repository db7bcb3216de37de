/*
 * Holds a single PlatformHelper, chosen once when the class is initialized. It tries three
 * loader-specific class names in order and creates the first one present through its no-argument
 * constructor. getPlatformHelper only returns that cached instance.
 */
package net.evbelix.screenshotgallery.platform;

public class Services {
    private static final PlatformHelper PLATFORM_HELPER = resolvePlatformHelper();

    private static PlatformHelper resolvePlatformHelper() {
        for (String name : new String[]{
                "net.evbelix.screenshotgallery.neoforge.NeoForgePlatformHelper",
                "net.evbelix.screenshotgallery.forge.ForgePlatformHelper",
                "net.evbelix.screenshotgallery.fabric.FabricPlatformHelper"}) {
            try {
                Class<?> clazz = Class.forName(name);
                return (PlatformHelper) clazz.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // not this loader's jar; try the next one
            } catch (Exception e) {
                // A class that exists but fails to construct or cast stops the search instead of
                // moving on to the next name.
                throw new IllegalStateException("Failed to load " + name + " for Screenshot Gallery!", e);
            }
        }
        // Reached only when none of the three classes can be found; thrown during static
        // initialization, it surfaces as an initializer error.
        throw new IllegalStateException("Failed to load a PlatformHelper for Screenshot Gallery! Ensure a loader module (neoforge, forge or fabric) is present.");
    }

    public static PlatformHelper getPlatformHelper() {
        return PLATFORM_HELPER;
    }
}
