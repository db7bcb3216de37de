// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures GUI text with an AWT font; § formatting codes take no room.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class Font {
    /** The AWT font, sized in GUI pixels. */
    public static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 9);
    public final int lineHeight = 9;
    private final FontMetrics metrics;

    public Font() {
        java.awt.Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = g.getFontMetrics(AWT_FONT);
        g.dispose();
    }

    public int width(String text) {
        return metrics.stringWidth(stripFormatting(text));
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public static String stripFormatting(String text) {
        return text.replaceAll("§.", "");
    }
}
