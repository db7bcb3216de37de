/*
 * Declares a key-mapping category under the mod's namespace and a keyboard mapping placed in it.
 * Both are static constants, so the category is registered when this class is first loaded.
 */
package net.evbelix.screenshotgallery;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Registers the keybinding for opening the gallery.
 */
public final class GalleryKeyBinding {

    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(ScreenshotGalleryClient.MOD_ID, "categories")
    );

    public static final KeyMapping OPEN_GALLERY = new KeyMapping(
            "key.screenshotgallery.open_gallery",
            InputConstants.Type.KEYBOARD,
            10,
            CATEGORY
    );

    private GalleryKeyBinding() {}
}
