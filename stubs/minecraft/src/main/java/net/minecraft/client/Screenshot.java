// Stand-in for Minecraft's net.minecraft.client.Screenshot: writes the last frame as a PNG into gameDirectory/screenshots, off the game thread.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, Consumer<Component> messageConsumer) {
        // Saves the last finished frame rather than reading the current framebuffer as the game
        // does, so it can be a frame behind, and it is absent before the first frame.
        BufferedImage frame = Minecraft.getInstance().getLastFrame();
        File dir = new File(gameDirectory, "screenshots");
        if (frame == null) {
            messageConsumer.accept(Component.literal("Couldn't save screenshot: nothing drawn yet"));
            return;
        }
        Thread writer = new Thread(() -> {
            try {
                dir.mkdirs();
                File target = getFile(dir);
                // Written beside it first, so the PNG appears whole.
                File partial = File.createTempFile("screenshot", ".part", dir);
                ImageIO.write(frame, "png", partial);
                java.nio.file.Files.move(partial.toPath(), target.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                messageConsumer.accept(Component.literal("Saved screenshot as " + target.getName()));
            } catch (IOException e) {
                messageConsumer.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
            }
        }, "Screenshot writer");
        writer.start();
    }

    private static File getFile(File dir) {
        String name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        for (int i = 1; ; i++) {
            File file = new File(dir, name + (i == 1 ? "" : "_" + i) + ".png");
            if (!file.exists()) return file;
        }
    }
}
