// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws the GUI on a java.awt.Graphics2D in GUI coordinates.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws with AWT's Dialog font at 9 pixels, so text widths and shapes differ from the game's
 * bitmap font. § codes 0 to f set a colour and §r restores the starting colour. Other style codes,
 * such as bold or italic, are dropped without effect, unlike in the game.
 */
public class GuiGraphics {
    private static final int[] FORMAT_COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    private final Minecraft minecraft;
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final Shape baseClip;

    public GuiGraphics(Minecraft minecraft, Graphics2D g) {
        this.minecraft = minecraft;
        this.g = g;
        this.baseClip = g.getClip();
        g.setFont(Font.AWT_FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    /** Draws text with its § colour codes applied (never printed); a colour with almost no alpha is drawn opaque, as the game does. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        minecraft.recordText(Font.stripFormatting(text));
        if (shadow) drawRun(font, text, x + 1, y + 1, color, true);
        return drawRun(font, text, x, y, color, false);
    }

    private int drawRun(Font font, String text, int x, int y, int base, boolean shadow) {
        int alpha = base & 0xFF000000;
        int color = base;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                x = flush(font, run, x, y, color, shadow);
                int code = Character.digit(Character.toLowerCase(text.charAt(++i)), 16);
                if (code >= 0) color = alpha | FORMAT_COLORS[code];
                else if (Character.toLowerCase(text.charAt(i)) == 'r') color = base;
            } else {
                run.append(c);
            }
        }
        return flush(font, run, x, y, color, shadow);
    }

    private int flush(Font font, StringBuilder run, int x, int y, int color, boolean shadow) {
        if (run.length() == 0) return x;
        int c = shadow ? (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2) : color;
        g.setColor(new Color(c, true));
        g.drawString(run.toString(), x, y + 8);
        int w = font.width(run.toString());
        run.setLength(0);
        return x + w;
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    /**
     * Draws the region (u, v, width, height) of a texture that is textureWidth x textureHeight GUI pixels large
     * at (x, y): a registered texture, or an asset PNG read from the class path.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        BufferedImage img = minecraft.getTextureManager().getPixels(texture);
        // A texture that can't be found draws nothing here; the game draws its magenta and black
        // missing-texture pattern instead.
        if (img == null) return;
        double sx = (double) img.getWidth() / textureWidth, sy = (double) img.getHeight() / textureHeight;
        g.drawImage(img, x, y, x + width, y + height,
                (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + width) * sx), (int) Math.round((v + height) * sy), null);
    }

    /** Draws a GUI sprite: assets/namespace/textures/gui/sprites/path.png, stretched over the rectangle. */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        // Sprite metadata such as nine-slice or tiling is ignored, unlike the game's GUI sprite
        // atlas.
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(sprite.getNamespace(), "textures/gui/sprites/" + sprite.getPath() + ".png");
        blit(file, x, y, 0, 0, width, height, width, height);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        g.setClip(baseClip);
        g.clip(r);
    }

    public void disableScissor() {
        scissors.pop();
        g.setClip(baseClip);
        if (!scissors.isEmpty()) g.clip(scissors.peek());
    }

    /** Draws a tooltip box with one line per component beside the mouse. */
    public void renderTooltip(Font font, java.util.List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (Component line : lines) w = Math.max(w, font.width(line));
        int h = lines.size() * 10;
        int x = Math.min(mouseX + 12, guiWidth() - w - 8);
        int y = Math.max(4, Math.min(mouseY - 12, guiHeight() - h - 8));
        // Only a top border line is drawn here, where the game frames the whole tooltip box.
        fill(x - 4, y - 4, x + w + 4, y + h + 2, 0xF0100010);
        fill(x - 4, y - 4, x + w + 4, y - 3, 0xFF5000FF);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x, y + i * 10, 0xFFFFFFFF);
    }
}
