// Stand-in for the game's GLFW window: creates the client at the launcher's size, shows each frame in an AWT window
// and turns AWT mouse and key events into the game's (GLFW key codes) on the game thread.
package standin.launch;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

public class GameWindow {
    /** Creates the client for the game directory (options game.width, game.height, game.guiScale). */
    public static Minecraft createGame(File gameDirectory) {
        System.setProperty("java.awt.headless", "false");
        gameDirectory.mkdirs();
        int width = Integer.getInteger("game.width", 1280), height = Integer.getInteger("game.height", 720);
        return new Minecraft(gameDirectory, new Window(1L, width, height, Integer.getInteger("game.guiScale", 2)));
    }

    /** Opens the window and runs the game loop on this thread until the player quits. */
    public static void run(Minecraft mc) {
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                BufferedImage f = (BufferedImage) getClientProperty("frame");
                if (f != null) g.drawImage(f, 0, 0, null);
            }
        };
        panel.setPreferredSize(new Dimension(mc.getWindow().getWidth(), mc.getWindow().getHeight()));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) { move(e); }
            @Override public void mouseDragged(MouseEvent e) { move(e); }
            @Override public void mousePressed(MouseEvent e) { panel.requestFocusInWindow(); button(e, 1); }
            @Override public void mouseReleased(MouseEvent e) { button(e, 0); }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                double amount = -e.getPreciseWheelRotation();
                mc.execute(() -> mc.mouseHandler.onScroll(1L, 0, amount));
            }

            private void move(MouseEvent e) {
                mc.execute(() -> mc.mouseHandler.onMove(1L, e.getX(), e.getY()));
            }

            private void button(MouseEvent e, int action) {
                // AWT's fourth and later buttons all become 0 (left) here, whereas GLFW numbers
                // them 3 and up.
                int button = switch (e.getButton()) { case MouseEvent.BUTTON3 -> 1; case MouseEvent.BUTTON2 -> 2; default -> 0; };
                int x = e.getX(), y = e.getY();
                mc.execute(() -> {
                    mc.mouseHandler.onMove(1L, x, y);
                    mc.mouseHandler.onPress(1L, button, action, 0);
                });
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        panel.addMouseWheelListener(mouse);
        panel.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { key(e, 1); }
            @Override public void keyReleased(KeyEvent e) { key(e, 0); }

            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) mc.execute(() -> mc.keyboardHandler.charTyped(1L, c, 0));
            }

            private void key(KeyEvent e, int action) {
                int key = glfwKey(e);
                // Only the Shift, Control and Alt bits are built here; GLFW also sets 8 for Super.
                int mods = (e.isShiftDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0) | (e.isAltDown() ? 4 : 0);
                // The AWT key code is passed where GLFW gives a platform scancode. AWT auto-repeat
                // presses arrive as action 1 rather than GLFW's repeat action 2.
                if (key >= 0) mc.execute(() -> mc.keyboardHandler.keyPress(1L, key, e.getKeyCode(), action, mods));
            }
        });
        JFrame frame = new JFrame("Minecraft* (stand-in)");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { mc.stop(); }
        });
        SwingUtilities.invokeLater(() -> {
            frame.add(panel);
            frame.pack();
            frame.setLocation(0, 0);
            frame.setVisible(true);
            panel.requestFocusInWindow();
        });
        mc.run(image -> {
            panel.putClientProperty("frame", image);
            panel.repaint();
        });
        frame.dispose();
        System.exit(0);
    }

    /** The GLFW key code of an AWT key event, or -1. */
    static int glfwKey(KeyEvent e) {
        int code = e.getKeyCode();
        boolean right = e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT;
        if ((code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) || (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9)) return code;
        if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) return 290 + code - KeyEvent.VK_F1;
        return switch (code) {
            case KeyEvent.VK_SPACE -> 32;
            case KeyEvent.VK_ESCAPE -> 256;
            case KeyEvent.VK_ENTER -> 257;
            case KeyEvent.VK_TAB -> 258;
            case KeyEvent.VK_BACK_SPACE -> 259;
            case KeyEvent.VK_INSERT -> 260;
            case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> 262;
            case KeyEvent.VK_LEFT -> 263;
            case KeyEvent.VK_DOWN -> 264;
            case KeyEvent.VK_UP -> 265;
            case KeyEvent.VK_PAGE_UP -> 266;
            case KeyEvent.VK_PAGE_DOWN -> 267;
            case KeyEvent.VK_HOME -> 268;
            case KeyEvent.VK_END -> 269;
            case KeyEvent.VK_SHIFT -> right ? 344 : 340;
            case KeyEvent.VK_CONTROL -> right ? 345 : 341;
            case KeyEvent.VK_ALT -> right ? 346 : 342;
            // Keys not listed, such as punctuation, keypad keys and Caps Lock, give -1 and never
            // reach the game, though GLFW has codes for them.
            default -> -1;
        };
    }
}
