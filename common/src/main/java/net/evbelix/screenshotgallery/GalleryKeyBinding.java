/*
 * Holds the one key mapping that opens the gallery, listed under its own controls category; the
 * class cannot be instantiated.
 */
package net.evbelix.screenshotgallery;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public final class GalleryKeyBinding {

    public static final String CATEGORY = "key.categories.screenshotgallery";

    /**
     * Defaults to the G key, bound as a keyboard key.
     */
    public static final KeyMapping OPEN_GALLERY = new KeyMapping(
            "key.screenshotgallery.open_gallery",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            CATEGORY
    );

    private GalleryKeyBinding() {
    }
}
