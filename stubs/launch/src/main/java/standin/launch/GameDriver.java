// Part of the stand-in launcher: plays the game from the calling thread (the game thread) as a player would,
// through the same input handlers the window feeds: clicks and keys in GUI coordinates, ticks and frames.
package standin.launch;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class GameDriver {
    private final Minecraft mc;

    public GameDriver(Minecraft mc) {
        this.mc = mc;
    }

    public Minecraft mc() { return mc; }

    public void moveTo(double guiX, double guiY) {
        int scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(1L, guiX * scale, guiY * scale);
    }

    /** Presses and releases a mouse button (0 left, 1 right) at a GUI position, then draws a frame. */
    public void click(double guiX, double guiY, int button) {
        moveTo(guiX, guiY);
        mc.mouseHandler.onPress(1L, button, 1, 0);
        mc.mouseHandler.onPress(1L, button, 0, 0);
        frames(1);
    }

    public void click(AbstractWidget widget) {
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    /** Presses and releases a key (GLFW code) with modifiers, then runs a tick and a frame. */
    public void key(int key, int modifiers) {
        mc.keyboardHandler.keyPress(1L, key, 0, 1, modifiers);
        mc.keyboardHandler.keyPress(1L, key, 0, 0, modifiers);
        frames(1);
    }

    public void key(int key) { key(key, 0); }

    public void type(String text) {
        for (char c : text.toCharArray()) mc.keyboardHandler.charTyped(1L, c, 0);
        frames(1);
    }

    /** Runs n passes of one tick and one frame. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            mc.tick();
            mc.renderFrame();
        }
    }

    /** Runs ticks and frames until the condition holds; fails after ten seconds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            frames(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen's widget showing this text, or null. */
    public static AbstractWidget widget(Screen screen, String message) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.getMessage().getString().equals(message)) return w;
        }
        return null;
    }

    public static long count(Screen screen, String message) {
        return screen.children().stream()
                .filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(message)).count();
    }
}
