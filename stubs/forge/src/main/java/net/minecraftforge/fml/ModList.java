// Stand-in for Forge FML's ModList: the ids of the loaded mods.
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    private static ModList instance = new ModList(Set.of());
    private final Set<String> ids;

    private ModList(Set<String> ids) {
        this.ids = ids;
    }

    public static void setup(Set<String> ids) {
        instance = new ModList(ids);
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }
}
