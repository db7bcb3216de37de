/*
 * Clipboard, rename, load and delete helpers for screenshot files. Copying a single image runs on
 * a background thread. On Windows it first writes the image as a CF_DIB bitmap through JNA calls
 * into user32 and kernel32; otherwise, or if that fails, it falls back to AWT, flattens the image
 * onto white and sets the system clipboard from the event dispatch thread, retrying up to five
 * times. Copying several files offers them as a file list and, if the clipboard cannot be set,
 * copies them into an export folder instead. Renaming forces a .png extension and numbers around
 * collisions, and async loading yields a NativeImage future.
 */
package net.evbelix.screenshotgallery.util;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageUtils.class);

    /**
     * Returns at once, because the work runs through runAsync with the default executor. onSuccess
     * and onFailure are therefore invoked on that background thread, not the caller's, and a null
     * callback is simply skipped.
     */
    public static void copyImageToClipboard(File imageFile, Runnable onSuccess, Runnable onFailure) {
        // A null or missing file reports failure synchronously on the calling thread, before any
        // background work starts.
        if (imageFile == null || !imageFile.exists()) {
            if (onFailure != null) onFailure.run();
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                // Try Windows-specific JNA approach first
                if (System.getProperty("os.name").toLowerCase().contains("win")) {
                    try {
                        // A false result, such as an undecodable file or a clipboard that cannot
                        // be opened, falls through to the AWT path below instead of failing
                        // outright.
                        if (copyImageToWindowsClipboardJNA(imageFile)) {
                            if (onSuccess != null) onSuccess.run();
                            return;
                        }
                    } catch (Throwable t) {
                        LOGGER.warn("Windows JNA clipboard copy failed, falling back to AWT: {}", t.getMessage());
                    }
                }

                // Fallback to standard AWT
                if (GraphicsEnvironment.isHeadless()) {
                    LOGGER.error("Cannot copy image: AWT is running in headless mode.");
                    if (onFailure != null) onFailure.run();
                    return;
                }

                // Read image file and convert to BufferedImage
                BufferedImage src = ImageIO.read(imageFile);
                // ImageIO.read returns null rather than throwing when no installed reader
                // recognizes the file, so that case is handled here.
                if (src == null) {
                    LOGGER.error("Failed to read image for clipboard: {}", imageFile.getName());
                    if (onFailure != null) onFailure.run();
                    return;
                }

                // Create RGB image with opaque background
                BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                // TYPE_INT_RGB has no alpha channel, so transparent pixels are blended over the
                // white fill; a half-transparent black pixel ends up about mid grey (127).
                Graphics2D g = rgb.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
                g.drawImage(src, 0, 0, null);
                g.dispose();

                // Create transferable for image
                Transferable transferable = new Transferable() {
                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        // Only imageFlavor is offered, and getTransferData hands back the same
                        // flattened image object on every request.
                        return new DataFlavor[]{DataFlavor.imageFlavor};
                    }

                    @Override
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return DataFlavor.imageFlavor.equals(flavor);
                    }

                    @Override
                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                        if (DataFlavor.imageFlavor.equals(flavor)) {
                            return rgb;
                        }
                        throw new UnsupportedFlavorException(flavor);
                    }
                };

                // Set clipboard on EDT with retry logic for IllegalStateException
                boolean[] success = {false};

                // success is a one-element array so the lambda on the event thread can report
                // back. invokeAndWait blocks this worker until that lambda finishes, so the check
                // after it sees the value the lambda set.
                try {
                    EventQueue.invokeAndWait(() -> {
                        int attempts = 0;
                        // setContents throws IllegalStateException while the clipboard is
                        // unavailable. Each such failure sleeps 50 ms and retries, up to five
                        // attempts (about 250 ms of waiting). Any other exception leaves the loop
                        // at once with success still false.
                        while (attempts < 5) {
                            try {
                                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
                                success[0] = true;
                                LOGGER.info("Copied screenshot to clipboard: {}", imageFile.getName());
                                return;
                            } catch (IllegalStateException ise) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ie) {
                                    // Proceed to retry
                                }
                                attempts++;
                            } catch (Exception ex) {
                                LOGGER.error("Clipboard setContents error", ex);
                                return;
                            }
                        }
                        LOGGER.error("Failed to set clipboard after 5 attempts");
                    });
                } catch (InvocationTargetException | InterruptedException e) {
                    LOGGER.error("EventQueue.invokeAndWait failed", e);
                }

                if (success[0]) {
                    if (onSuccess != null) onSuccess.run();
                } else {
                    if (onFailure != null) onFailure.run();
                }
            } catch (Exception e) {
                LOGGER.error("Failed to process image for clipboard", e);
                if (onFailure != null) onFailure.run();
            }
        });
    }

    /**
     * Probing com.sun.jna.Native by name turns a missing JNA library into a caught error and a
     * false result. Load or link errors raised while the helper first touches its native
     * interfaces are caught the same way.
     */
    private static boolean copyImageToWindowsClipboardJNA(File imageFile) {
        try {
            Class.forName("com.sun.jna.Native");
            return WindowsClipboardHelper.copyImageToClipboard(imageFile);
        } catch (Throwable t) {
            LOGGER.warn("JNA clipboard copy failed or not available, falling back to AWT: {}", t.getMessage());
            return false;
        }
    }

    /**
     * Same as the callback version, with no notification of the outcome.
     */
    public static void copyImageToClipboard(File imageFile) {
        copyImageToClipboard(imageFile, null, null);
    }

    /**
     * Puts a bitmap on the Windows clipboard through direct user32 and kernel32 calls. Each
     * INSTANCE loads its native library when its interface is first used.
     */
    private static class WindowsClipboardHelper {
        // Windows clipboard constants
        private static final int CF_DIB = 8;
        /**
         * Movable global memory is requested because the handle is handed to SetClipboardData,
         * which takes over the block.
         */
        private static final int GMEM_MOVEABLE = 0x0002;

        public interface User32 extends StdCallLibrary {
            User32 INSTANCE = Native.load("user32", User32.class);

            boolean OpenClipboard(Pointer hWnd);
            boolean EmptyClipboard();
            Pointer SetClipboardData(int uFormat, Pointer hMem);
            boolean CloseClipboard();
        }

        public interface Kernel32 extends StdCallLibrary {
            Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

            Pointer GlobalAlloc(int uFlags, long dwBytes);
            Pointer GlobalLock(Pointer hMem);
            boolean GlobalUnlock(Pointer hMem);
            Pointer GlobalFree(Pointer hMem);
        }

        /**
         * Returns true only when SetClipboardData accepts the handle. A false return or a caught
         * Throwable lets the caller fall back to AWT.
         */
        public static boolean copyImageToClipboard(File imageFile) {
            try {
                // Read image and convert to DIB format for clipboard
                BufferedImage src = ImageIO.read(imageFile);
                if (src == null) return false;

                // Flatten onto an opaque RGB image
                BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = rgb.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
                g.drawImage(src, 0, 0, null);
                g.dispose();

                // Convert to DIB format
                byte[] dibData = convertToDIB(rgb);

                boolean success = false;
                // Opened with no owner window. The finally block closes the clipboard whenever the
                // open succeeded, including after a failed EmptyClipboard, allocation or lock.
                if (User32.INSTANCE.OpenClipboard(null)) {
                    try {
                        if (User32.INSTANCE.EmptyClipboard()) {
                            // Allocate global memory
                            Pointer hGlobal = Kernel32.INSTANCE.GlobalAlloc(GMEM_MOVEABLE, dibData.length);
                            if (hGlobal != null) {
                                // Lock and copy data
                                Pointer pMem = Kernel32.INSTANCE.GlobalLock(hGlobal);
                                if (pMem != null) {
                                    try {
                                        // The DIB bytes are copied through the locked pointer, and
                                        // the block is unlocked before its handle is passed to the
                                        // clipboard.
                                        pMem.write(0, dibData, 0, dibData.length);
                                    } finally {
                                        Kernel32.INSTANCE.GlobalUnlock(hGlobal);
                                    }

                                    // Set clipboard data
                                    Pointer hResult = User32.INSTANCE.SetClipboardData(CF_DIB, hGlobal);
                                    if (hResult != null) {
                                        success = true;
                                        // Don't free hGlobal - clipboard now owns it
                                    }
                                }
                                // Reached when the lock or SetClipboardData failed, so the block
                                // has no other owner and is released here.
                                if (!success) {
                                    Kernel32.INSTANCE.GlobalFree(hGlobal);
                                }
                            }
                        }
                    } finally {
                        User32.INSTANCE.CloseClipboard();
                    }
                }

                return success;
            } catch (Throwable t) {
                LOGGER.error("Error in Windows JNA clipboard copy", t);
                return false;
            }
        }

        /**
         * Builds a 40-byte BITMAPINFOHEADER followed by 32-bit pixel data, with all fields
         * little-endian. Because the height is positive, rows are stored bottom-up, so the loop
         * starts at the last image row. For a 2x3 image, imageSize = 2*3*4 = 24 and dibSize = 64,
         * and the first pixel written is (0,2).
         */
        private static byte[] convertToDIB(BufferedImage image) {
            int width = image.getWidth();
            int height = image.getHeight();
            int imageSize = width * height * 4; // 32-bit per pixel
            int dibSize = 40 + imageSize; // BITMAPINFOHEADER + pixel data

            byte[] dib = new byte[dibSize];
            int offset = 0;

            // BITMAPINFOHEADER
            dib[offset++] = 40; dib[offset++] = 0; dib[offset++] = 0; dib[offset++] = 0; // biSize
            dib[offset++] = (byte)(width & 0xFF); dib[offset++] = (byte)((width >> 8) & 0xFF); dib[offset++] = (byte)((width >> 16) & 0xFF); dib[offset++] = (byte)((width >> 24) & 0xFF); // biWidth
            dib[offset++] = (byte)(height & 0xFF); dib[offset++] = (byte)((height >> 8) & 0xFF); dib[offset++] = (byte)((height >> 16) & 0xFF); dib[offset++] = (byte)((height >> 24) & 0xFF); // biHeight
            dib[offset++] = 1; dib[offset++] = 0; // biPlanes
            dib[offset++] = 32; dib[offset++] = 0; // biBitCount
            dib[offset++] = 0; dib[offset++] = 0; dib[offset++] = 0; dib[offset++] = 0; // biCompression
            dib[offset++] = (byte)(imageSize & 0xFF); dib[offset++] = (byte)((imageSize >> 8) & 0xFF); dib[offset++] = (byte)((imageSize >> 16) & 0xFF); dib[offset++] = (byte)((imageSize >> 24) & 0xFF); // biSizeImage
            // rest are 0
            offset = 40;

            // Pixel data (BGRA), bottom-up
            for (int y = height - 1; y >= 0; y--) {
                for (int x = 0; x < width; x++) {
                    // The source is TYPE_INT_RGB, so getRGB reports alpha as 0xFF and every pixel
                    // is written opaque; 0xFF336699 becomes the bytes 99 66 33 FF.
                    int rgb = image.getRGB(x, y);
                    byte a = (byte)((rgb >> 24) & 0xFF);
                    byte r = (byte)((rgb >> 16) & 0xFF);
                    byte g = (byte)((rgb >> 8) & 0xFF);
                    byte b = (byte)(rgb & 0xFF);
                    dib[offset++] = b; dib[offset++] = g; dib[offset++] = r; dib[offset++] = a; // BGRA
                }
            }

            return dib;
        }
    }

    /**
     * Copies the files as a file list, not as image data; gameDir is used only for the export
     * fallback. The list is snapshotted on a background thread and the clipboard is set later on
     * the Swing event thread, so nothing is reported back to the caller.
     */
    public static void bulkCopyImages(java.util.Collection<File> files, File gameDir) {
        if (files == null || files.isEmpty()) return;

        CompletableFuture.runAsync(() -> {
            final List<File> fileList = new ArrayList<>(files);
            final TransferableFileList transferable = new TransferableFileList(fileList);

            javax.swing.SwingUtilities.invokeLater(() -> {
                int attempts = 0;
                // Retries on IllegalStateException as in the single-image path, and any other
                // exception breaks out at once. Only a successful setContents returns early, so
                // every other outcome continues into the export fallback.
                while (attempts < 5) {
                    try {
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
                        LOGGER.info("Successfully copied {} files to clipboard", files.size());
                        return;
                    } catch (IllegalStateException ise) {
                        try { Thread.sleep(50); } catch (InterruptedException ignored) {}
                        attempts++;
                    } catch (Exception e) {
                        LOGGER.error("Bulk clipboard copy failed, falling back to export folder", e);
                        break;
                    }
                }

                // Fallback: copy to screenshots/exported folder
                File exportDir = new File(gameDir, "screenshots/exported");
                // The export folder is gameDir/screenshots/exported and is created on demand,
                // including any missing parents.
                if (!exportDir.exists()) exportDir.mkdirs();

                for (File fileItem : fileList) {
                    try {
                        // Each copy keeps the file's own name and overwrites an existing file of
                        // that name, so two sources with the same name leave only the last one.
                        java.nio.file.Files.copy(fileItem.toPath(), new File(exportDir, fileItem.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ioEx) {
                        // A failed copy is logged and the remaining files are still copied.
                        LOGGER.error("Failed to export file: {}", fileItem.getName(), ioEx);
                    }
                }
            });
        });
    }

    /**
     * Offers the files only as javaFileListFlavor and returns the stored list itself, not a copy.
     */
    private static class TransferableFileList implements Transferable {
        private final List<File> files;

        public TransferableFileList(List<File> files) {
            this.files = files;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.javaFileListFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                return files;
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * Returns the original file unchanged for null, missing or empty input, and when the cleaned
     * name resolves to the same file. Otherwise it returns the renamed file, or throws IOException
     * if the rename fails.
     */
    public static File renameImage(File original, String newName) throws IOException {
        if (original == null || !original.exists() || newName == null || newName.isEmpty()) {
            return original;
        }

        // Sanitize filename
        newName = newName.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Each of \ / : * ? " < > | has already become an underscore, so "a/b" ends as "a_b.png".
        // The extension check ignores case, so "shot.PNG" keeps its own extension.
        if (!newName.toLowerCase().endsWith(".png")) {
            newName += ".png";
        }

        File parent = original.getParentFile();
        File target = new File(parent, newName);

        // If target is same as original, do nothing
        if (target.getCanonicalPath().equals(original.getCanonicalPath())) {
            return original;
        }

        // Handle name collision
        int counter = 1;
        // Numbering cuts the last four characters, the extension, from the cleaned name and tries
        // "name (1).png", "name (2).png" and so on until a free name is found; if "sunset.PNG" is
        // taken, the result is "sunset (1).png".
        while (target.exists()) {
            String nameWithoutExt = newName.substring(0, newName.length() - 4);
            target = new File(parent, nameWithoutExt + " (" + counter + ").png");
            counter++;
        }

        // File.renameTo reports failure only through its boolean result, which is turned into an
        // IOException here.
        if (original.renameTo(target)) {
            LOGGER.info("Renamed {} to {}", original.getName(), target.getName());
            return target;
        } else {
            throw new IOException("Failed to rename screenshot file");
        }
    }

    /**
     * Reads on a background thread. An IOException completes the future with null rather than
     * exceptionally, so callers must check for null; other runtime exceptions still complete it
     * exceptionally.
     */
    public static CompletableFuture<NativeImage> loadNativeImageAsync(File file) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream is = new FileInputStream(file)) {
                return NativeImage.read(is);
            } catch (IOException e) {
                LOGGER.error("Failed to load image asynchronously: {}", file.getAbsolutePath(), e);
                return null;
            }
        });
    }

    /**
     * Returns false both when the file was already absent and when deletion throws, and only the
     * log tells the two cases apart.
     */
    public static boolean deleteImage(File file) {
        try {
            return java.nio.file.Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            LOGGER.error("Failed to delete image: {}", file.getName(), e);
            return false;
        }
    }
}
