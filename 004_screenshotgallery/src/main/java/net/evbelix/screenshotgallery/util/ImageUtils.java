/*
 * Does file and clipboard work for gallery images and runs the slow steps on the common async
 * pool, so callers return at once. A single copy places both the decoded image and the file on the
 * system clipboard. A bulk copy places a file list on the clipboard and also copies each file into
 * screenshots/exported. Rename, async load and delete act on the PNG only; sidecar metadata is
 * handled by ScreenshotMetadata's own methods.
 */
package net.evbelix.screenshotgallery.util;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageUtils.class);

    public static void copyImageToClipboard(File imageFile) {
        if (imageFile == null || !imageFile.exists()) return;

        CompletableFuture.runAsync(() -> {
            try {
                Image image = ImageIO.read(imageFile);
                // ImageIO.read returns null when no installed reader recognises the file; that
                // case is logged and nothing is thrown.
                if (image == null) {
                    LOGGER.error("Failed to read image file for clipboard: {}", imageFile.getName());
                    return;
                }
                
                TransferableImage transferable = new TransferableImage(image, imageFile);
                // A null owner means no callback when another program later replaces the clipboard
                // contents.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
                LOGGER.info("Successfully copied screenshot to clipboard: {}", imageFile.getName());
            } catch (Exception e) {
                LOGGER.error("Failed to process image for clipboard", e);
            }
        });
    }

    /**
     * Offers one screenshot two ways: as pixels for targets that accept images, and as a
     * one-element file list for file managers.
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
            return new DataFlavor[]{ DataFlavor.imageFlavor, DataFlavor.javaFileListFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor) || DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (DataFlavor.imageFlavor.equals(flavor)) return image;
            if (DataFlavor.javaFileListFlavor.equals(flavor)) return Collections.singletonList(file);
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public static void bulkCopyImages(Collection<File> files, File gameDir) {
        if (files == null || files.isEmpty()) return;

        // A clipboard failure is caught and logged and the export below still runs. The export
        // also runs when the clipboard copy succeeds.
        CompletableFuture.runAsync(() -> {
            try {
                List<File> fileList = new ArrayList<>(files);
                TransferableFileList transferable = new TransferableFileList(fileList);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
                LOGGER.info("Successfully copied {} files to clipboard", files.size());
            } catch (Exception e) {
                LOGGER.error("Bulk clipboard copy failed, falling back to export folder", e);
            }
            // Also export to folder
            File exportDir = new File(gameDir, "screenshots/exported");
            if (!exportDir.exists()) exportDir.mkdirs();
            for (File file : files) {
                try {
                    // REPLACE_EXISTING overwrites an earlier export with the same name. Each file
                    // is tried on its own, so one failure does not stop the rest.
                    Files.copy(file.toPath(), new File(exportDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ioe) {
                    LOGGER.error("Failed to export file: {}", file.getName(), ioe);
                }
            }
        });
    }

    private static class TransferableFileList implements Transferable {
        private final List<File> files;
        public TransferableFileList(List<File> files) {
            this.files = files;
        }
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{ DataFlavor.javaFileListFlavor };
        }
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.javaFileListFlavor.equals(flavor);
        }
        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (DataFlavor.javaFileListFlavor.equals(flavor)) return files;
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public static File renameImage(File original, String newName) {
        if (original == null || !original.exists() || newName == null || newName.isEmpty()) return original;

        // Replaces each of \ / : * ? " < > | with an underscore. For example, "a/b?" becomes
        // "a_b_" and then "a_b_.png".
        String sanitized = newName.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!sanitized.toLowerCase().endsWith(".png")) {
            sanitized += ".png";
        }

        File parent = original.getParentFile();
        File target = new File(parent, sanitized);
        // Renaming to the current name returns early. Without this, the collision loop below would
        // treat the file itself as a clash.
        if (target.equals(original)) return original;

        // Collision handling
        int count = 1;
        // Strips the four-character extension and counts up from 1. If "trip.png" exists, it tries
        // "trip (1).png", then "trip (2).png", until a free name turns up.
        while (target.exists()) {
            String base = sanitized.substring(0, sanitized.length() - 4);
            target = new File(parent, base + " (" + count + ").png");
            count++;
        }

        // renameTo can fail without throwing, and then the original File is returned. Callers can
        // compare the result with the input to tell whether the rename happened.
        if (original.renameTo(target)) {
            LOGGER.info("Renamed {} to {}", original.getName(), target.getName());
            return target;
        }
        return original;
    }

    public static CompletableFuture<NativeImage> loadNativeImageAsync(File file) {
        // I/O failures complete the future with null, not exceptionally, so callers must
        // null-check the result.
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream inputStream = new FileInputStream(file)) {
                return NativeImage.read(inputStream);
            } catch (IOException e) {
                LOGGER.error("Failed to load image asynchronously: {}", file.getAbsolutePath(), e);
                return null;
            }
        });
    }

    public static boolean deleteImage(File file) {
        try {
            // Returns false both when the file was already gone and when deletion failed with an
            // IOException.
            return Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            LOGGER.error("Failed to delete image: {}", file.getName(), e);
            return false;
        }
    }
}
