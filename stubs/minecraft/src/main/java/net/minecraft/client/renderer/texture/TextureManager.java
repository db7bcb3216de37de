// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: registered textures, and asset PNGs read from the class path.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();
    private final Map<ResourceLocation, BufferedImage> assets = new ConcurrentHashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** The pixels of a registered texture, else of the PNG at assets/namespace/path on the class path, else null. */
    public BufferedImage getPixels(ResourceLocation id) {
        AbstractTexture tex = textures.get(id);
        if (tex != null) return tex.getPixels();
        return assets.computeIfAbsent(id, TextureManager::readAsset);
    }

    private static BufferedImage readAsset(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            return in != null ? ImageIO.read(in) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
