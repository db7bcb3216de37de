/*
 * Builds one PlatformHelper when the class is first initialized, by reflectively calling the
 * no-argument constructor of a fixed Fabric class name, and returns that same instance on every
 * call.
 */
package net.evbelix.screenshotgallery.platform;

public class Services {
    private static final PlatformHelper PLATFORM_HELPER = resolvePlatformHelper();

    private static PlatformHelper resolvePlatformHelper() {
        try {
            // Instantiate the Fabric implementation reflectively
            return (PlatformHelper) Class.forName("net.evbelix.screenshotgallery.fabric.FabricPlatformHelper").getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any failure, such as a missing class or constructor, becomes this exception, and
            // during static initialization that makes Services unusable.
            throw new IllegalStateException("Failed to load FabricPlatformHelper for Screenshot Gallery! Ensure the fabric module is present.", e);
        }
    }

    public static PlatformHelper getPlatformHelper() {
        return PLATFORM_HELPER;
    }
}
