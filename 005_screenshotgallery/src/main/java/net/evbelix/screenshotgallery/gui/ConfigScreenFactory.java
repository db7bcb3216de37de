/*
 * Builds a Cloth Config settings screen bound to the shared config object. Each entry takes its
 * start value from the config and writes back through a save consumer; the builder's saving
 * runnable persists everything through config.save. The directory text field is paired with a
 * toggle entry whose button is rewired by reflection to open a native SDL folder dialog. The
 * chosen path is then applied to both the field and the config on the game thread.
 */
package net.evbelix.screenshotgallery.gui;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Optional;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;
import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import me.shedaniel.clothconfig2.gui.entries.StringListEntry;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.system.MemoryUtil;

public class ConfigScreenFactory {

    // ── Tooltip helper ──────────────────────────────────────────────────────────
    private static Component[] tip(String... lines) {
        // One literal component per tooltip line; an empty string gives a blank spacer line.
        Component[] result = new Component[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = Component.literal(lines[i]);
        }
        return result;
    }

    // ── Grid size display label ───────────────────────────────────────────────
    private static String gridSizeLabel(ScreenshotGalleryConfig.GridSize size) {
        // The switch expression must cover every constant, so adding a GridSize without a case
        // here fails to compile.
        return switch (size) {
            case MEDIUM -> "Normal (4 Columns, Default)";
            case LARGE  -> "Large (3 Columns)";
        };
    }

    // ── Build the config screen ───────────────────────────────────────────────
    public static Screen createConfigScreen(Screen parent) {
        // Every save consumer below writes into this one shared instance, so the rest of the mod
        // sees saved edits without reloading.
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();

        // save writes the whole object, so fields not shown on this screen, such as favorites and
        // button offsets, are kept as held in memory.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.literal("§b📷 §fScreenshot Gallery §7Settings"))
                .setTransparentBackground(true)
                .setSavingRunnable(config::save);

        ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // ── Display Category ──────────────────────────────────────────────────
        ConfigCategory display = builder.getOrCreateCategory(
                Component.literal("§b⬛ §fDisplay")
        );

        // Section header
        display.addEntry(entryBuilder.startTextDescription(
                Component.literal("§7Customize how the gallery looks and feels.")
        ).build());

        // Fade Animations
        display.addEntry(entryBuilder.startBooleanToggle(
                Component.literal("§f✨ Fade Animations"),
                config.fadeAnimations
        )
                .setDefaultValue(true)
                .setTooltip(tip(
                        "§fEnable smooth fade transitions",
                        "",
                        "§7Adds a polished look when opening",
                        "§7and closing the fullscreen view",
                        "",
                        "§eDefault: §aEnabled"
                ))
                .setSaveConsumer(val -> config.fadeAnimations = val)
                .build());

        // Gallery Layout
        display.addEntry(entryBuilder.startEnumSelector(
                Component.literal("§f🖼 Gallery Layout"),
                ScreenshotGalleryConfig.GridSize.class,
                config.gridSize
        )
                .setDefaultValue(ScreenshotGalleryConfig.GridSize.MEDIUM)
                .setEnumNameProvider(val -> Component.literal(gridSizeLabel((ScreenshotGalleryConfig.GridSize) val)))
                .setTooltip(tip(
                        "§fChoose how many columns appear in the grid",
                        "",
                        "§7Normal — 4 columns (more screenshots visible)",
                        "§7Large  — 3 columns (bigger thumbnails)",
                        "",
                        "§eDefault: §fNormal (4 Columns)"
                ))
                .setSaveConsumer(val -> config.gridSize = val)
                .build());

        // Show Metadata
        display.addEntry(entryBuilder.startBooleanToggle(
                Component.literal("§f📍 Show Metadata"),
                config.showMetadata
        )
                .setDefaultValue(true)
                .setTooltip(tip(
                        "§fDisplay location details",
                        "",
                        "§7Shows coordinates, biome, and world name",
                        "§7when viewing a screenshot in fullscreen",
                        "",
                        "§eDefault: §aEnabled"
                ))
                .setSaveConsumer(val -> config.showMetadata = val)
                .build());

        // Custom Screenshot Directory
        StringListEntry screenshotDir = entryBuilder.startStrField(
                Component.literal("§f📁 Custom Screenshot Directory"),
                config.customScreenshotDir
        )
                .setDefaultValue("")
                .setTooltip(tip(
                        "§fSet a custom folder for screenshots",
                        "",
                        "§7Leave empty to use the default",
                        "§7.minecraft/screenshots directory",
                        "",
                        "§eDefault: §7(Default Directory)"
                ))
                .setSaveConsumer(val -> config.customScreenshotDir = val)
                .setErrorSupplier(val -> {
                    if (val == null || val.trim().isEmpty()) return Optional.empty(); // Empty is valid (default)
                    // Trimmed the same way getScreenshotDirectory does, so validation and later
                    // use agree on the path.
                    File f = new File(val.trim());
                    // Stricter than getScreenshotDirectory, which would create a missing folder:
                    // here "/tmp/new" that does not exist, or a path to a file, is rejected.
                    if (!f.exists() || !f.isDirectory()) {
                        return Optional.of(Component.literal("Directory does not exist"));
                    }
                    return Optional.empty();
                })
                .build();
        // Kept in a local so the Browse handler below can read and set its value.
        display.addEntry(screenshotDir);

        // File-explorer folder picker using "Browse..." button
        BooleanListEntry fileExplorer = entryBuilder.startBooleanToggle(
                Component.literal("§f📂 Select via File Explorer"),
                // The toggle state is unused; the entry only hosts the Browse button
                false
        )
                .setDefaultValue(false)
                .setYesNoTextSupplier(val -> Component.literal("§eBrowse..."))
                .setTooltip(tip(
                        "§fOpen Native Folder Chooser",
                        "",
                        "§7Click Browse to open your system's",
                        "§7File Explorer and choose a screenshot folder.",
                        "",
                        "§7No commands required."
                ))
                .build();

        // Hack the button widget to initiate the file picker directly
        for (Object child : fileExplorer.children()) {
            // The toggle entry's children include its button; only Button children are rewired.
            if (child instanceof Button btn) {
                try {
                    // Find the OnPress field by its type via reflection
                    Field[] fields = Button.class.getDeclaredFields();
                    for (Field f : fields) {
                        if (Button.OnPress.class.isAssignableFrom(f.getType())) {
                            f.setAccessible(true);
                            // Replacing the handler means a click no longer flips the toggle and
                            // opens the folder dialog instead.
                            f.set(btn, (Button.OnPress) b -> {
                                // Trigger the native SDL folder picker
                                String initial = screenshotDir.getValue();
                                // With no directory entered yet, the dialog starts in the game
                                // directory.
                                if (initial == null || initial.trim().isEmpty()) {
                                    initial = Minecraft.getInstance().gameDirectory.getAbsolutePath();
                                }
                                
                                // Arguments after the callback are userdata 0, the game window as
                                // parent, the start folder, and false for single selection; a
                                // filelist of 0 means the dialog failed.
                                SDLDialog.SDL_ShowOpenFolderDialog((userdata, filelist, filter) -> {
                                    if (filelist != 0) {
                                        // Reads the first entry of the returned C string array;
                                        // only one entry is used because multiple selection is
                                        // off. A first entry of 0 means the user cancelled.
                                        long pathPtr = MemoryUtil.memGetAddress(filelist);
                                        if (pathPtr != 0) {
                                            String selected = MemoryUtil.memUTF8Safe(pathPtr);
                                            if (selected != null && !selected.trim().isEmpty()) {
                                                // Apply the selection on the Minecraft main thread
                                                Minecraft.getInstance().execute(() -> {
                                                    screenshotDir.setValue(selected.trim());
                                                    // Changes the config in memory at once, even if the
                                                    // screen is left without saving; the file changes
                                                    // only when config.save runs.
                                                    config.customScreenshotDir = selected.trim();
                                                });
                                            }
                                        }
                                    }
                                }, 0, Minecraft.getInstance().getWindow().handle(), initial, false);
                            });
                            break;
                        }
                    }
                } catch (Exception e) {
                    // If reflection fails, the button keeps its ordinary toggle behaviour and the
                    // screen still opens.
                    e.printStackTrace();
                }
            }
        }
        // Added after rewiring so the entry holds the replaced handler when shown.
        display.addEntry(fileExplorer);

        // ── Favorites info ────────────────────────────────────────────────────
        int favCount = config.favorites.size();
        // Plural suffix: a count of 1 reads "1 favorited screenshot", while 0 or 2 read
        // "screenshots".
        display.addEntry(entryBuilder.startTextDescription(
                Component.literal("§7You have §e" + favCount + " §7favorited screenshot"
                        + (favCount == 1 ? "" : "s") + ".")
        ).build());

        // Categories and entries appear in the order they were added above.
        return builder.build();
    }


}
