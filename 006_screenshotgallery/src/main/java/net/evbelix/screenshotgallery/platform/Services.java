package net.evbelix.screenshotgallery.platform;

public class Services {
    private static final PlatformHelper PLATFORM_HELPER = resolvePlatformHelper();

    private static PlatformHelper resolvePlatformHelper() {
        try {
            Class<?> clazz;
            clazz = Class.forName("net.evbelix.screenshotgallery.neoforge.NeoForgePlatformHelper");
            return (PlatformHelper) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load NeoForgePlatformHelper for Screenshot Gallery! Ensure the neoforge module is present.", e);
        }
    }

    public static PlatformHelper getPlatformHelper() {
        return PLATFORM_HELPER;
    }
}
