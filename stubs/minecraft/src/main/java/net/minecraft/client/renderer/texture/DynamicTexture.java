// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: a texture made from a NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage image;

    public DynamicTexture(NativeImage image) {
        this.image = image;
    }

    /** Copies the image's pixels into the texture. */
    public void upload() {
        if (image != null) pixels = image.getImage();
    }

    @Override
    public void close() {
        super.close();
        if (image != null) image.close();
        image = null;
    }
}
