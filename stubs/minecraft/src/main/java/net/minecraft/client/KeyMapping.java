// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key whose presses are counted for consumeClick.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    /** The mappings the loaders registered into the game's options; only these get presses. */
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.key = key;
    }

    /** Adds the mapping to the game's options, as the loaders' registration does. */
    public static void register(KeyMapping mapping) {
        if (!REGISTERED.contains(mapping)) REGISTERED.add(mapping);
    }

    /** A press of the key in the world (no screen open). */
    public static void click(int key) {
        for (KeyMapping m : REGISTERED) if (m.key == key) m.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
