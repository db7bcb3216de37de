// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: a decoded PNG held in memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    public NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Not a readable image");
        return new NativeImage(img);
    }

    /**
     * After close these throw NullPointerException, while Minecraft's NativeImage keeps its size
     * readable.
     */
    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }

    /** The pixels, or null once closed. */
    public BufferedImage getImage() { return image; }

    @Override
    public void close() {
        if (image != null) image.flush();
        image = null;
    }
}
