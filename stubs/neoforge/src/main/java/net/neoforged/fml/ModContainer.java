// Stand-in for FML's ModContainer: a loaded mod with its extension points (the config screen factory).
package net.neoforged.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModContainer {
    private final Map<Class<?>, Object> extensionPoints = new ConcurrentHashMap<>();

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> T getExtensionPoint(Class<T> point) {
        return point.cast(extensionPoints.get(point));
    }
}
