// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: key state as the game window saw it.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    /** Whether the key (a GLFW key code) is held down in the given window. */
    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    /** Called by the stand-in's keyboard handler on every press and release. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }
}
