// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field with a caret.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Edits one line at a caret with no selection, clipboard or length limit, unlike the game's
 * EditBox, which caps text at 32 characters by default.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int cursor;
    private int borderColor = 0xFFA0A0A0;

    public EditBox(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String value) {
        this.value = value;
        cursor = value.length();
    }

    public void setBorderColor(int color) { this.borderColor = color; }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Any non-control character is accepted here, where the game keeps only allowed chat
        // characters.
        if (!isFocused() || Character.isISOControl(c)) return false;
        value = value.substring(0, cursor) + c + value.substring(cursor);
        cursor++;
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!isFocused()) return false;
        switch (key) {
            case 259 -> { if (cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; } }
            case 261 -> { if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1); }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var font = Minecraft.getInstance().font;
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : borderColor);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        String shown = value;
        while (font.width(shown) > width - 8 && !shown.isEmpty()) shown = shown.substring(1);
        graphics.drawString(font, shown, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, false);
        if (isFocused() && (System.currentTimeMillis() / 500) % 2 == 0) {
            int skipped = value.length() - shown.length();
            int cx = getX() + 4 + font.width(value.substring(skipped, Math.max(skipped, cursor)));
            graphics.fill(cx, getY() + 3, cx + 1, getY() + height - 3, 0xFFD0D0D0);
        }
    }
}
