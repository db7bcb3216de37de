// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a texture's pixels, ready to draw.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {
    protected BufferedImage pixels;

    /** The uploaded pixels, or null before upload or after close. */
    public BufferedImage getPixels() { return pixels; }

    @Override
    public void close() {
        pixels = null;
    }
}
