// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: key events from the window, and the real system clipboard.
package net.minecraft.client;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.PauseScreen;

public class KeyboardHandler {
    public static final int KEY_ESCAPE = 256, KEY_F2 = 291;
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event (GLFW key code; action 1 press, 2 repeat, 0 release), on the game thread. */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != 0);
        if (action == 0) return;
        if (key == KEY_F2 && action == 1) {
            Screenshot.grab(minecraft.gameDirectory, minecraft::showMessage);
            return;
        }
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(key, scancode, modifiers);
        } else if (minecraft.level != null) {
            if (key == KEY_ESCAPE) {
                minecraft.setScreen(new PauseScreen(true));
            } else if (action == 1) {
                KeyMapping.click(key);
            }
        }
    }

    /** A typed character, on the game thread. */
    public void charTyped(long window, int codePoint, int modifiers) {
        // A code point above U+FFFF is cut down to one char here, where the game passes both of
        // its surrogate chars to the screen.
        if (minecraft.screen != null) minecraft.screen.charTyped((char) codePoint, modifiers);
    }

    public String getClipboard() {
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            return data != null ? data.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    public void setClipboard(String text) {
        StringSelection selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
