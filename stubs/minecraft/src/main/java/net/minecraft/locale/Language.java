// Stand-in for Minecraft's net.minecraft.locale.Language: en_us translations read from every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Map<String, String> translations;

    /**
     * This is static here, whereas Minecraft calls getOrDefault on Language.getInstance(); a
     * missing key returns the key itself in both.
     */
    public static synchronized String getOrDefault(String key) {
        if (translations == null) translations = load();
        return translations.getOrDefault(key, key);
    }

    /**
     * This reads only en_us files from class path folders and jars, whereas Minecraft loads the
     * selected language through its resource manager.
     */
    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File f = new File(entry);
            try {
                if (f.isDirectory()) {
                    File[] namespaces = new File(f, "assets").listFiles(File::isDirectory);
                    if (namespaces == null) continue;
                    for (File ns : namespaces) {
                        File lang = new File(ns, "lang/en_us.json");
                        if (lang.isFile()) try (InputStream in = new java.io.FileInputStream(lang)) { read(in, map); }
                    }
                } else if (f.isFile() && f.getName().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(f)) {
                        for (JarEntry e : java.util.Collections.list(jar.entries())) {
                            if (LANG_FILE.matcher(e.getName()).matches()) try (InputStream in = jar.getInputStream(e)) { read(in, map); }
                        }
                    }
                }
            } catch (IOException e) {
                org.slf4j.LoggerFactory.getLogger(Language.class).warn("Couldn't read translations from {}", f, e);
            }
        }
        return map;
    }

    private static void read(InputStream in, Map<String, String> map) {
        JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        obj.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
    }

    private Language() {
    }
}
