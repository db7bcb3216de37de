// Stand-in for Minecraft's net.minecraft.Util: the platform's file opener.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Util {
    public enum OS {
        WINDOWS("rundll32", "url.dll,FileProtocolHandler"), OSX("open"), LINUX("xdg-open");

        private final String[] command;

        OS(String... command) {
            this.command = command;
        }

        /** Hands the file or folder to the system's opener, as the game does. */
        public void openFile(File file) {
            String[] cmd = java.util.Arrays.copyOf(command, command.length + 1);
            cmd[command.length] = file.getAbsolutePath();
            try {
                new ProcessBuilder(cmd).inheritIO().start();
            } catch (IOException e) {
                org.slf4j.LoggerFactory.getLogger(Util.class).error("Couldn't open file {}", file, e);
            }
        }
    }

    public static OS getPlatform() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return OS.WINDOWS;
        if (os.contains("mac")) return OS.OSX;
        // Any system that is neither Windows nor macOS counts as LINUX here; Minecraft also has
        // SOLARIS and UNKNOWN.
        return OS.LINUX;
    }
}
