/*
 * Copies an image file to the system clipboard and loads image files into class_1011 or class_1043
 * objects. For the clipboard, the file is decoded with ImageIO on a background task, then a
 * Transferable offering both the picture and the file itself is handed to the Swing event thread,
 * which retries setting the clipboard. The two loaders open the file and pass the stream to
 * class_1011.method_4309, and both turn read failures into null rather than an exception.
 */
package net.evbelix.screenshotgallery.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import net.minecraft.class_1011;
import net.minecraft.class_1043;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger("ImageUtils");

    public static void copyImageToClipboard(final File file) {
        // A null or missing file returns at once, with no task started and nothing logged.
        if (file == null || !file.exists()) return;

        CompletableFuture.runAsync(() -> {
            try {
                Image image = ImageIO.read(file);
                // ImageIO.read returns null when no installed reader recognizes the format; thrown
                // exceptions go to the catch at the end instead.
                if (image == null) {
                    LOGGER.error("Failed to read image file: {}", file.getName());
                    return;
                }

                TransferableImage transferableImage = new TransferableImage(image, file);

                // Decoding is already done here, so only the clipboard call runs on the event
                // thread.
                SwingUtilities.invokeLater(() -> {
                    boolean copied = false;
                    // setContents throws IllegalStateException while another program holds the
                    // clipboard, so it is retried up to five times with a 50 ms sleep after each
                    // failure, blocking the event thread for at most about 250 ms. Any other
                    // exception ends the loop at once.
                    for (int i = 0; i < 5; i++) {
                        try {
                            // A null owner means no notification when another program later
                            // replaces the contents.
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferableImage, null);
                            copied = true;
                            LOGGER.info("Successfully copied screenshot to clipboard: {}", file.getName());
                            break;
                        } catch (IllegalStateException e) {
                            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
                        } catch (Exception e) {
                            LOGGER.error("AWT Error accessing clipboard", e);
                            break;
                        }
                    }
                    if (!copied) {
                        LOGGER.error("Failed to copy image to clipboard after 5 attempts.");
                    }
                });
            } catch (Exception e) {
                LOGGER.error("Failed to process image for clipboard", e);
            }
        });
    }

    /**
     * Offering both flavors lets paste targets that accept either an image or a file list take the
     * same copy.
     */
    private static class TransferableImage implements Transferable {
        private final Image image;
        private final File file;

        public TransferableImage(Image image, File file) {
            this.image = image;
            this.file = file;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.imageFlavor, DataFlavor.javaFileListFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor) || DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (DataFlavor.imageFlavor.equals(flavor)) return image;
            if (DataFlavor.javaFileListFlavor.equals(flavor)) return java.util.Collections.singletonList(file);
            // Any flavor not listed by getTransferDataFlavors is refused.
            throw new UnsupportedFlavorException(flavor);
        }
    }

    // Reads the image from disk asynchronously so the caller isn't blocked
    public static CompletableFuture<class_1011> loadNativeImageAsync(File file) {
        // IOException, including a missing file, is caught, so the future completes normally with
        // null and callers must check for null.
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream is = new FileInputStream(file)) {
                return class_1011.method_4309(is); // Disk read happens in the background
            } catch (IOException e) {
                LOGGER.error("Failed to load image asynchronously: " + file.getAbsolutePath(), e);
                return null;
            }
        });
    }

    // Reads the image synchronously and wraps it in a texture; null if it can't be read
    public static class_1043 loadTexture(File file) {
        try (InputStream is = new FileInputStream(file)) {
            class_1011 image = class_1011.method_4309(is);
            // A null result from method_4309 falls through to the final return null.
            if (image != null) {
                return new class_1043(() -> "screenshot", image);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load texture from file: " + file.getAbsolutePath(), e);
        }
        return null;
    }
}
