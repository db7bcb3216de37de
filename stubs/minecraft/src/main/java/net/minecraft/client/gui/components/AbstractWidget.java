// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a positioned, clickable, drawable widget.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Stores the widget's bounds, message and flags, and render records hover before drawing so the
 * face and tooltip use this frame's hover.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width, height;
    private int x, y;
    private Component message;
    private Component tooltip;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Component tooltip) { this.tooltip = tooltip; }
    public boolean isFocused() { return focused; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        renderWidget(graphics, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) {
            // The tooltip is a single Component here, whereas the game's setTooltip takes a
            // Tooltip object.
            graphics.renderTooltip(Minecraft.getInstance().font, List.of(tooltip), mouseX, mouseY);
        }
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** Draws the plain vanilla-style button face with the message centred. */
    protected void renderButtonFace(GuiGraphics graphics, boolean withText) {
        // Flat filled rectangles stand in for the game's textured button sprites.
        int border = !active ? 0xFF2A2A2A : isHovered || isFocused() ? 0xFFFFFFFF : 0xFF000000;
        graphics.fill(x, y, x + width, y + height, border);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? (isHovered ? 0xFF8A8A8A : 0xFF6F6F6F) : 0xFF3A3A3A);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, active ? 0xFF4A4A4A : 0xFF2A2A2A);
        if (withText) {
            Minecraft mc = Minecraft.getInstance();
            String text = message.getString();
            graphics.drawString(mc.font, text, x + (width - mc.font.width(text)) / 2, y + (height - 8) / 2,
                    active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
        }
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (active && visible && button == 0 && isMouseOver(mouseX, mouseY)) {
            // No click sound plays here, unlike the game's widgets, which play the button press
            // sound before onClick.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            onRelease(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) {
            onDrag(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    public void onClick(double mouseX, double mouseY) { }
    public void onRelease(double mouseX, double mouseY) { }
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) { }
}
