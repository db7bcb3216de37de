// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client with its game thread (tasks, 20 ticks a second, frames),
// screens, a singleplayer world, textures, input handlers and the last drawn frame.
package net.minecraft.client;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Runs the client on one thread. run() ticks 20 times a second and draws a frame after each pass,
 * using Java2D into a BufferedImage that is kept along with its text for later reads; Minecraft
 * renders with OpenGL instead. The world is only a sky and a biome-coloured ground with a
 * crosshair and text lines.
 */
public class Minecraft implements Executor {
    /** Where the loader stand-ins hook in: run at the start and end of every client tick. */
    public static final List<Consumer<Minecraft>> START_TICK = new CopyOnWriteArrayList<>();
    public static final List<Consumer<Minecraft>> END_TICK = new CopyOnWriteArrayList<>();
    private static final int KEY_W = 87, KEY_A = 65, KEY_S = 83, KEY_D = 68;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    /** Opens the loader's mod list (its Mods button); set by the loader stand-in. */
    public Function<Screen, Screen> modListScreen;

    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> messages = new ArrayList<>();
    private volatile Thread gameThread = Thread.currentThread();
    private volatile boolean running = true;
    private volatile BufferedImage lastFrame;
    private List<String> frameText = new ArrayList<>();
    private volatile List<String> lastFrameText = List.of();
    private IntegratedServer singleplayerServer;
    private long lastFrameNanos = System.nanoTime();

    public Minecraft(File gameDirectory, Window window) {
        this.gameDirectory = gameDirectory;
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public BufferedImage getLastFrame() { return lastFrame; }

    /** Every text drawn in the last frame, in drawing order, formatting codes removed. */
    public List<String> getLastFrameText() { return lastFrameText; }

    /** Called by GuiGraphics for each text it draws. */
    public void recordText(String text) { frameText.add(text); }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the game thread, else queues it for the game thread. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void setScreen(Screen screen) {
        if (screen == null && level == null) screen = new TitleScreen();
        Screen old = this.screen;
        if (old != null && old != screen) old.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Enters the singleplayer world described by the launcher options (game.levelName, game.seed, game.biome, game.dimension, game.spawn). */
    public void startSingleplayer() {
        singleplayerServer = new IntegratedServer(System.getProperty("game.levelName", "New World"),
                Long.parseLong(System.getProperty("game.seed", "8675309")));
        String biome = System.getProperty("game.biome", "plains");
        int ground = switch (biome) {
            case "desert" -> 0xD8C98A;
            case "forest" -> 0x3F7A2E;
            case "nether_wastes" -> 0x6E2323;
            case "the_end" -> 0xDDDDA0;
            default -> 0x6FA845;
        };
        level = new ClientLevel(Level.dimension(System.getProperty("game.dimension", "overworld")),
                new Holder<>(Biomes.key(biome), new Biome(ground)));
        String[] spawn = System.getProperty("game.spawn", "0,64,0").split(",");
        player = new LocalPlayer(level, Double.parseDouble(spawn[0]), Double.parseDouble(spawn[1]), Double.parseDouble(spawn[2]));
        setScreen(null);
    }

    /** Save and Quit to Title. */
    public void disconnect() {
        player = null;
        level = null;
        singleplayerServer = null;
        setScreen(new TitleScreen());
    }

    public void openModList(Screen parent) {
        if (modListScreen != null) setScreen(modListScreen.apply(parent));
    }

    public void stop() {
        running = false;
    }

    /** A chat line (screenshot saved, ...), shown over the world; from any thread. */
    public void showMessage(Component message) {
        execute(() -> {
            messages.add(message.getString());
            // Only the last five lines are kept and shown at the bottom left, where the game's
            // chat keeps a far longer history.
            if (messages.size() > 5) messages.remove(0);
        });
    }

    /** One client tick: tasks, the loaders' tick hooks, player movement, the screen's tick. */
    public void tick() {
        runAllTasks();
        for (Consumer<Minecraft> hook : START_TICK) hook.accept(this);
        // Movement is a flat 0.2 blocks per tick from WASD, with no physics, collision or change
        // in Y, where Minecraft moves the player through its input and physics code.
        if (player != null && screen == null) {
            double yaw = Math.toRadians(player.getYRot());
            double forward = (InputConstants.isKeyDown(0, KEY_W) ? 1 : 0) - (InputConstants.isKeyDown(0, KEY_S) ? 1 : 0);
            double strafe = (InputConstants.isKeyDown(0, KEY_D) ? 1 : 0) - (InputConstants.isKeyDown(0, KEY_A) ? 1 : 0);
            double speed = 0.2;
            player.setPos(player.getX() + speed * (-Math.sin(yaw) * forward - Math.cos(yaw) * strafe),
                    player.getY(), player.getZ() + speed * (Math.cos(yaw) * forward - Math.sin(yaw) * strafe));
        }
        if (screen != null) screen.tick();
        for (Consumer<Minecraft> hook : END_TICK) hook.accept(this);
    }

    /** Draws one frame (world, then screen) at the window's size and keeps it as the last frame. */
    public BufferedImage renderFrame() {
        runAllTasks();
        BufferedImage frame = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.scale(window.getGuiScale(), window.getGuiScale());
        GuiGraphics graphics = new GuiGraphics(this, g);
        long now = System.nanoTime();
        // Screens get the ticks elapsed since the previous frame, not the 0-to-1 fraction of the
        // current tick that the game passes: a 17 ms frame gives 17,000,000 / 50,000,000 = 0.34,
        // and a slow frame can give more than 1.
        float deltaTicks = (now - lastFrameNanos) / 50_000_000f;
        lastFrameNanos = now;
        int mx = (int) mouseHandler.guiX(), my = (int) mouseHandler.guiY();
        if (level != null) renderWorld(graphics);
        if (screen != null) screen.render(graphics, mx, my, deltaTicks);
        g.dispose();
        lastFrame = frame;
        lastFrameText = frameText;
        frameText = new ArrayList<>();
        return frame;
    }

    private void renderWorld(GuiGraphics graphics) {
        int w = window.getGuiScaledWidth(), h = window.getGuiScaledHeight();
        graphics.fill(0, 0, w, h / 2, 0xFF78A7FF);
        Biome biome = level.getBiome(player.blockPosition()).value();
        int ground = 0xFF000000 | biome.groundColor();
        graphics.fill(0, h / 2, w, h, ground);
        // Ground stripes scroll with the player so movement shows.
        int shift = (int) Math.floorMod((long) (player.getZ() * 8), 16L);
        for (int y = h / 2 + shift; y < h; y += 16) graphics.fill(0, y, w, y + 1, 0x30000000);
        graphics.fill(w / 2 - 4, h / 2, w / 2 + 5, h / 2 + 1, 0xFFFFFFFF);
        graphics.fill(w / 2, h / 2 - 4, w / 2 + 1, h / 2 + 5, 0xFFFFFFFF);
        // These coordinate, biome, dimension and world lines are always drawn, where the game
        // shows such lines only on its F3 debug screen.
        String[] hud = {
                String.format(java.util.Locale.ROOT, "XYZ: %.3f / %.3f / %.3f", player.getX(), player.getY(), player.getZ()),
                "Biome: " + level.getBiome(player.blockPosition()).key().location(),
                "Dimension: " + level.dimension().location(),
                "World: " + singleplayerServer.getWorldData().getLevelName()};
        for (int i = 0; i < hud.length; i++) graphics.drawString(font, hud[i], 2, 2 + i * 10, 0xFFFFFFFF, true);
        for (int i = 0; i < messages.size(); i++) graphics.drawString(font, messages.get(i), 2, h - 12 - (messages.size() - 1 - i) * 10, 0xFFFFFFFF, true);
    }

    /** The game loop on the calling thread: 20 ticks a second, a frame after each pass, until stop(). */
    public void run(Consumer<BufferedImage> display) {
        gameThread = Thread.currentThread();
        if (screen == null) setScreen(new TitleScreen());
        long nextTick = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            while (now >= nextTick) {
                tick();
                nextTick += 50_000_000L;
            }
            display.accept(renderFrame());
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

}
