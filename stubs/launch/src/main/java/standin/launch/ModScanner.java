// Part of the stand-in launcher: finds a mod's @Mod class the way FML does, by reading the class files of the jar
// or folder that holds the mod's metadata (without loading them, so mixin classes stay unloaded).
package standin.launch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModScanner {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    /** The modId of each [[mods]] table of a mods.toml. */
    public static List<String> modIds(URL toml) throws IOException {
        List<String> ids = new ArrayList<>();
        for (String table : MixinAgent.read(toml).split("\\[\\[")) {
            Matcher m = MOD_ID.matcher(table);
            // Only a double-quoted modId under a header written exactly [[mods]] is found here.
            // Forge parses mods.toml as TOML, which also allows single quotes and spaces inside
            // headers.
            if (table.startsWith("mods]]") && m.find()) ids.add(m.group(1));
        }
        return ids;
    }

    /** The class in the metadata's jar or folder annotated with annotationDesc whose value is modId. */
    public static String findModClass(URL metadata, String annotationDesc, String modId) throws IOException {
        for (byte[] bytes : classFiles(metadata)) {
            String[] found = new String[1];
            ClassReader reader = new ClassReader(bytes);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (!desc.equals(annotationDesc)) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name) && modId.equals(value)) found[0] = reader.getClassName().replace('/', '.');
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
            if (found[0] != null) return found[0];
        }
        throw new IllegalStateException("No class annotated " + annotationDesc + " for mod " + modId + " beside " + metadata);
    }

    private static List<byte[]> classFiles(URL metadata) throws IOException {
        List<byte[]> result = new ArrayList<>();
        String url = metadata.toString();
        if (url.startsWith("jar:file:")) {
            try (ZipFile zip = new ZipFile(new File(URI(url.substring(4, url.indexOf("!/")))))) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    if (e.getName().endsWith(".class")) try (InputStream in = zip.getInputStream(e)) { result.add(in.readAllBytes()); }
                }
            }
        } else {
            Path root = Path.of(URI(url)).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) result.add(Files.readAllBytes(p));
            }
        }
        return result;
    }

    private static java.net.URI URI(String s) {
        try {
            return new java.net.URI(s);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    private ModScanner() {
    }
}
