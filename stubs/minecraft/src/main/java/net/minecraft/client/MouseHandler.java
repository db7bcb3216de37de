// Stand-in for Minecraft's net.minecraft.client.MouseHandler: mouse events from the window, turned into GUI coordinates for the screen.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;
    private int heldButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double guiX() { return xpos / minecraft.getWindow().getGuiScale(); }
    public double guiY() { return ypos / minecraft.getWindow().getGuiScale(); }

    /** The cursor moved to window pixel (x, y); with a button held, the screen sees a drag. */
    public void onMove(long window, double x, double y) {
        double oldX = guiX(), oldY = guiY();
        xpos = x;
        ypos = y;
        if (heldButton >= 0 && minecraft.screen != null) {
            minecraft.screen.mouseDragged(guiX(), guiY(), heldButton, guiX() - oldX, guiY() - oldY);
        }
    }

    /** A button event (action 1 press, 0 release) at the cursor. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (action == 1) {
            heldButton = button;
            if (minecraft.screen != null) minecraft.screen.mouseClicked(guiX(), guiY(), button);
        } else {
            heldButton = -1;
            if (minecraft.screen != null) minecraft.screen.mouseReleased(guiX(), guiY(), button);
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
    }
}
