// Stand-in for Fabric Loader's FabricLoader: the mods found (fabric.mod.json on the class path or in <gameDir>/mods),
// their entrypoints, and the game and config folders.
package net.fabricmc.loader.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FabricLoader {
    /** What this stand-in itself provides. */
    private static final Set<String> BUILT_IN = Set.of("minecraft", "java", "fabricloader", "fabric-api", "modmenu");
    private static FabricLoader instance;

    private final Path gameDir;
    private final List<JsonObject> mods = new ArrayList<>();
    /**
     * isModLoaded is true for fabric-api and modmenu even when no such mod was found, unlike
     * Fabric Loader, which reports only mods it actually loaded.
     */
    private final Set<String> modIds = new HashSet<>(BUILT_IN);

    private FabricLoader(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        File[] jars = gameDir.resolve("mods").toFile().listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) for (File jar : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                ZipEntry e = zip.getEntry("fabric.mod.json");
                if (e != null) try (InputStream in = zip.getInputStream(e)) { add(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
            }
        }
    }

    private void add(String json) {
        JsonObject mod = JsonParser.parseString(json).getAsJsonObject();
        mods.add(mod);
        modIds.add(mod.get("id").getAsString());
    }

    /** Called once by the launcher. */
    public static FabricLoader init(Path gameDir) throws IOException {
        instance = new FabricLoader(gameDir);
        return instance;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    public boolean isModLoaded(String id) { return modIds.contains(id); }

    /** The entrypoint objects of the given key, of every mod, constructed in mod order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) continue;
            for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    // Only the named class's no-argument constructor is used, and any adapter
                    // field is ignored, whereas Fabric's default adapter also accepts Class::field
                    // and Class::method references.
                    result.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Could not create entrypoint " + name + " of " + mod.get("id"), ex);
                }
            }
        }
        return result;
    }
}
