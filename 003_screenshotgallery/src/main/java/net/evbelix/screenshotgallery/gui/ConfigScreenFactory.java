/*
 * Builds the mod's settings screen with Cloth Config from the shared config instance. A single
 * Display category holds toggles, a grid-size selector and a directory field that flags paths
 * which are not existing directories. Two rows are rewired so their button opens a native folder
 * chooser or the position editor instead of flipping a value. Most rows write back through save
 * consumers, and config.save is the saving runnable. The Browse row writes
 * config.customScreenshotDir directly when a folder is picked, outside that saving path.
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
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class ConfigScreenFactory {

    /**
     * Wraps each string as a literal text component in an array of the same length; an empty
     * string becomes a blank tooltip line.
     */
    private static class_2561[] tip(String... lines) {
        class_2561[] result = new class_2561[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = class_2561.method_43470(lines[i]);
        }
        return result;
    }

    /**
     * The switch expression has no default, so it must name every GridSize constant; adding a
     * constant without a case here stops compilation.
     */
    private static String gridSizeLabel(ScreenshotGalleryConfig.GridSize size) {
        return switch (size) {
            case MEDIUM -> "Normal (4 Columns, Default)";
            case LARGE -> "Large (3 Columns)";
        };
    }

    /**
     * Each call reads the config's current values into fresh entries; parent is the screen shown
     * again when this one closes.
     */
    public static class_437 createConfigScreen(class_437 parent) {
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();

        // The saving runnable only persists whatever the entries' save consumers have already
        // written into the shared config object.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(class_2561.method_43470("§b📷 §fScreenshot Gallery §7Settings"))
                .setTransparentBackground(true)
                .setSavingRunnable(config::save);

        // Each row's setDefaultValue and the "Default:" line in its tooltip are separate and must
        // be kept in agreement by hand.
        ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // ── Display Category ────────────────────────────────────────────────
        ConfigCategory display = builder.getOrCreateCategory(
                class_2561.method_43470("§b⬛ §fDisplay"));

        display.addEntry(entryBuilder.startTextDescription(
                class_2561.method_43470("§7Customize how the gallery looks and feels.")).build());

        display.addEntry(entryBuilder
                .startBooleanToggle(class_2561.method_43470("§f✨ Fade Animations"), config.fadeAnimations)
                .setDefaultValue(true)
                .setTooltip(tip(
                        "§fEnable smooth fade transitions",
                        "",
                        "§7Adds a polished look when opening",
                        "§7and closing the fullscreen view",
                        "",
                        "§eDefault: §aEnabled"
                ))
                .setSaveConsumer(value -> config.fadeAnimations = value)
                .build());

        // The name provider receives the value as an untyped enum, so it is cast back to GridSize
        // to look up its label.
        display.addEntry(entryBuilder
                .startEnumSelector(class_2561.method_43470("§f🖼 Gallery Layout"),
                        ScreenshotGalleryConfig.GridSize.class, config.gridSize)
                .setDefaultValue(ScreenshotGalleryConfig.GridSize.MEDIUM)
                .setEnumNameProvider(val -> class_2561.method_43470(
                        gridSizeLabel((ScreenshotGalleryConfig.GridSize) val)))
                .setTooltip(tip(
                        "§fChoose how many columns appear in the grid",
                        "",
                        "§7Normal — 4 columns (more screenshots visible)",
                        "§7Large  — 3 columns (bigger thumbnails)",
                        "",
                        "§eDefault: §fNormal (4 Columns)"
                ))
                .setSaveConsumer(value -> config.gridSize = value)
                .build());

        display.addEntry(entryBuilder
                .startBooleanToggle(class_2561.method_43470("§f📍 Show Metadata"), config.showMetadata)
                .setDefaultValue(true)
                .setTooltip(tip(
                        "§fDisplay location details",
                        "",
                        "§7Shows coordinates, biome, and world name",
                        "§7when viewing a screenshot in fullscreen",
                        "",
                        "§eDefault: §aEnabled"
                ))
                .setSaveConsumer(value -> config.showMetadata = value)
                .build());

        // Directory text field, paired with the Browse row below
        StringListEntry dirEntry = entryBuilder
                .startStrField(class_2561.method_43470("§f📁 Custom Screenshot Directory"), config.customScreenshotDir)
                .setDefaultValue("")
                .setTooltip(tip(
                        "§fSet a custom folder for screenshots",
                        "",
                        "§7Leave empty to use the default",
                        "§7.minecraft/screenshots directory",
                        "",
                        "§eDefault: §7(Default Directory)"
                ))
                .setSaveConsumer(value -> config.customScreenshotDir = value != null ? value.trim() : "")
                .setErrorSupplier(val -> {
                    // Null or blank input means the default directory, so it gets no error.
                    // Otherwise the trimmed path must exist and be a directory: "  shots " is
                    // checked as "shots".
                    if (val != null && !val.trim().isEmpty()) {
                        File f = new File(val.trim());
                        if (!f.exists() || !f.isDirectory()) {
                            return Optional.of(class_2561.method_43470("Directory does not exist"));
                        }
                    }
                    return Optional.empty();
                })
                .build();
        // Kept in a local so the Browse row below can read and replace its text; its save consumer
        // trims the value and stores "" for null.
        display.addEntry(dirEntry);

        // Browse button in list row
        BooleanListEntry browseEntry = entryBuilder.startBooleanToggle(class_2561.method_43470("§f📂 Select via File Explorer"), false)
                .setDefaultValue(false)
                .setYesNoTextSupplier(val -> class_2561.method_43470("§eBrowse..."))
                .setTooltip(tip(
                        "§fOpen Native Folder Chooser",
                        "",
                        "§7Click Browse to open your system's",
                        "§7File Explorer and choose a screenshot folder.",
                        "",
                        "§7No commands required."
                ))
                .build();

        // Replace the toggle button's press action so it opens a folder chooser instead
        for (Object child : browseEntry.method_25396()) {
            // Finds the first declared field of the button class whose type fits
            // class_4185.class_4241 and swaps in a new press callback, so clicking opens the
            // chooser instead of toggling. The toggle's own value stays false and is never saved
            // anywhere. If reflection fails, the stack trace is printed and the row keeps its
            // plain toggle behaviour.
            if (child instanceof class_4185 btn) {
                try {
                    for (Field f : class_4185.class.getDeclaredFields()) {
                        if (class_4185.class_4241.class.isAssignableFrom(f.getType())) {
                            f.setAccessible(true);
                            f.set(btn, (class_4185.class_4241) b -> {
                                // Starts the chooser from the field's current text, including
                                // unsaved edits. When that is blank, it falls back to the absolute
                                // path of field_1697 on class_310.method_1551().
                                String initial = dirEntry.getValue();
                                if (initial == null || initial.trim().isEmpty()) {
                                    initial = class_310.method_1551().field_1697.getAbsolutePath();
                                }
                                // The dialog blocks until the user picks or cancels; cancelling
                                // returns null, which leaves both the field and the config
                                // unchanged.
                                String selected = TinyFileDialogs.tinyfd_selectFolderDialog("Select Screenshot Directory", initial);
                                if (selected != null && !selected.trim().isEmpty()) {
                                    dirEntry.setValue(selected.trim());
                                    // Also written to the config at once, so the pick is held in
                                    // memory even if the screen is left without saving.
                                    config.customScreenshotDir = selected.trim();
                                }
                            });
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        display.addEntry(browseEntry);

        // Square button toggle
        display.addEntry(entryBuilder
                .startBooleanToggle(class_2561.method_43470("§f📷 Square Button Style"), config.squareButton)
                .setDefaultValue(false)
                .setYesNoTextSupplier(val -> val
                    ? class_2561.method_43470("§aSquare (Camera)")
                    : class_2561.method_43470("§7Normal (Wide)"))
                .setTooltip(tip(
                        "§fGallery Button Style",
                        "",
                        "§7When enabled, displays a compact square button",
                        "§7with a camera icon on the pause screen.",
                        "§7When disabled, displays the standard wide text button.",
                        "",
                        "§eDefault: §7Normal (Wide)"
                ))
                .setSaveConsumer(value -> config.squareButton = value)
                .build());


        // ── Interactive Button Position Editor ─────────────────────────────
        BooleanListEntry posEditorEntry = entryBuilder.startBooleanToggle(
                class_2561.method_43470("§f🎯 Edit Button Position"), false)
                .setDefaultValue(false)
                .setYesNoTextSupplier(val -> class_2561.method_43470("§eDrag & Drop..."))
                .setTooltip(tip(
                        "§fInteractive Button Position Editor",
                        "",
                        "§7Opens an interactive preview screen where you can",
                        "§7drag and drop the Gallery button to position it anywhere",
                        "§7on your pause screen.",
                        "",
                        "§7Replaces manual offset sliders."
                ))
                .build();

        // Uses the same reflective swap as the Browse row. The new callback opens
        // PositionEditorScreen with the client's field_1755 as its parent and the same config
        // object, so moves made there land directly in this config.
        for (Object child : posEditorEntry.method_25396()) {
            if (child instanceof class_4185 btn) {
                try {
                    for (Field fld : class_4185.class.getDeclaredFields()) {
                        if (class_4185.class_4241.class.isAssignableFrom(fld.getType())) {
                            fld.setAccessible(true);
                            fld.set(btn, (class_4185.class_4241) b -> {
                                class_310.method_1551().method_1507(
                                        new PositionEditorScreen(class_310.method_1551().field_1755, config)
                                );
                            });
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        display.addEntry(posEditorEntry);

        // ── Favorites count line ────────────────────────────────────────────
        display.addEntry(entryBuilder.startTextDescription(
                class_2561.method_43470("§7You have §e" + config.favorites.size() + " §7favorited screenshot"
                        + (config.favorites.size() == 1 ? "" : "s") + ".")).build());

        // The favorites line was built once above: a size of 1 reads "1 favorited screenshot", and
        // 0 or 3 read "...screenshots". It will not update while the screen stays open.
        return builder.build();
    }
}
