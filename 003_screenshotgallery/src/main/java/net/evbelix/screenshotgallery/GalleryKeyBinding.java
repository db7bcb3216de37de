/*
 * Declares a key binding on the G key, placed in a custom category built from the
 * "screenshotgallery" namespace; both live in static constants, and the private constructor blocks
 * instantiation.
 */
package net.evbelix.screenshotgallery;

import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class GalleryKeyBinding {
    public static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("screenshotgallery", "categories"));
    public static final class_304 OPEN_GALLERY = new class_304(
            "key.screenshotgallery.open_gallery",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_G,
            CATEGORY
    );

    private GalleryKeyBinding() {
    }
}
