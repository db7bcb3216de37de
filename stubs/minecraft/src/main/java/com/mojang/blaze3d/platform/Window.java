// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: the game window's size, GUI scale and handle.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private final int width, height, guiScale;

    public Window(long handle, int width, int height, int guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The native window handle that input queries take. */
    public long getWindow() { return handle; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
}
