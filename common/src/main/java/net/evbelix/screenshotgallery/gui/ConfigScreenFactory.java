/*
 * Builds the Cloth Config settings screen over the shared config instance. Each entry starts from
 * the current field value and writes it back through its save consumer, after which the saving
 * runnable writes the JSON file. Two toggle entries serve as action buttons: reflection replaces
 * their button's press handler. One opens a native folder chooser that fills in the directory
 * field; the other opens the drag-and-drop position editor. A final line reports the favorites
 * count as it stood when the screen was built.
 */
package net.evbelix.screenshotgallery.gui;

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

public class ConfigScreenFactory {

    /**
     * Turns each tooltip line into a literal component, one to one; empty strings become blank
     * tooltip lines.
     */
    private static Component[] tip(String... lines) {
        Component[] result = new Component[lines.length];
        for (int i = 0; i < lines.length; i++) result[i] = Component.literal(lines[i]);
        return result;
    }

    private static String gridSizeLabel(ScreenshotGalleryConfig.GridSize size) {
        // The switch expression must cover every GridSize constant, so a new layout needs a label
        // here before the code compiles.
        return switch (size) {
            case MEDIUM -> "Normal (4 Columns, Default)";
            case LARGE  -> "Large (3 Columns)";
        };
    }

    public static Screen createConfigScreen(Screen parent) {
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();

        // Cloth Config runs the save consumers before this runnable, so the file receives the
        // edited values.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.literal("§b📷 §fScreenshot Gallery §7Settings"))
                .setTransparentBackground(true)
                .setSavingRunnable(config::save);

        ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // All entries go into this single category.
        ConfigCategory display = builder.getOrCreateCategory(
                Component.literal("§b⬛ §fDisplay")
        );

        display.addEntry(
                entryBuilder.startTextDescription(
                        Component.literal("§7Customize how the gallery looks and feels.")
                ).build()
        );

        display.addEntry(
                entryBuilder.startBooleanToggle(Component.literal("§f✨ Fade Animations"), config.fadeAnimations)
                        .setDefaultValue(true)
                        .setTooltip(tip(
                                "§fEnable smooth fade transitions", "",
                                "§7Adds a polished look when opening", "§7and closing the fullscreen view", "",
                                "§eDefault: §aEnabled"
                        ))
                        .setSaveConsumer(value -> config.fadeAnimations = value)
                        .build()
        );

        // The name provider receives an untyped enum value, which is why it is cast before the
        // label is looked up.
        display.addEntry(
                entryBuilder.startEnumSelector(Component.literal("§f🖼 Gallery Layout"),
                                ScreenshotGalleryConfig.GridSize.class, config.gridSize)
                        .setDefaultValue(ScreenshotGalleryConfig.GridSize.MEDIUM)
                        .setEnumNameProvider(val -> Component.literal(gridSizeLabel((ScreenshotGalleryConfig.GridSize) val)))
                        .setTooltip(tip(
                                "§fChoose how many columns appear in the grid", "",
                                "§7Normal — 4 columns (more screenshots visible)",
                                "§7Large  — 3 columns (bigger thumbnails)", "",
                                "§eDefault: §fNormal (4 Columns)"
                        ))
                        .setSaveConsumer(value -> config.gridSize = value)
                        .build()
        );

        display.addEntry(
                entryBuilder.startBooleanToggle(Component.literal("§f📍 Show Metadata"), config.showMetadata)
                        .setDefaultValue(true)
                        .setTooltip(tip(
                                "§fDisplay location details", "",
                                "§7Shows coordinates, biome, and world name", "§7when viewing a screenshot in fullscreen", "",
                                "§eDefault: §aEnabled"
                        ))
                        .setSaveConsumer(value -> config.showMetadata = value)
                        .build()
        );

        // The save consumer stores the trimmed path, and turns null into an empty string, which
        // getScreenshotDirectory treats as the default folder.
        StringListEntry dirEntry = entryBuilder.startStrField(
                Component.literal("§f📁 Custom Screenshot Directory"), config.customScreenshotDir)
                .setDefaultValue("")
                .setTooltip(tip(
                        "§fSet a custom folder for screenshots", "",
                        "§7Leave empty to use the default", "§7.minecraft/screenshots directory", "",
                        "§eDefault: §7(Default Directory)"
                ))
                .setSaveConsumer(value -> config.customScreenshotDir = value != null ? value.trim() : "")
                .setErrorSupplier(val -> {
                    // Blank input is accepted; anything else must name an existing directory.
                    // Readability is not checked here, so an unreadable folder passes this check
                    // even though getScreenshotDirectory would still fall back to the default.
                    if (val != null && !val.trim().isEmpty()) {
                        java.io.File dir = new java.io.File(val.trim());
                        if (!dir.exists() || !dir.isDirectory()) return Optional.of(Component.literal("Directory does not exist"));
                    }
                    return Optional.empty();
                })
                .build();
        display.addEntry(dirEntry);

        // Starts false and has no save consumer, so its toggle state never reaches the config. The
        // label always reads Browse, whatever the value.
        BooleanListEntry browseEntry = entryBuilder.startBooleanToggle(
                Component.literal("§f📂 Select via File Explorer"), false)
                .setDefaultValue(false)
                .setYesNoTextSupplier(val -> Component.literal("§eBrowse..."))
                .setTooltip(tip(
                        "§fOpen Native Folder Chooser", "",
                        "§7Click Browse to open your system's", "§7File Explorer and choose a screenshot folder.", "",
                        "§7No commands required."
                ))
                .build();

        // Swap the toggle button's press handler so it opens a native folder chooser instead
        for (Object child : browseEntry.children()) {
            // For each button inside the entry, this overwrites the first field declared directly
            // on Button whose type is an OnPress. If no field matches, the button keeps its toggle
            // behaviour; reflection errors are only printed.
            if (child instanceof Button btn) {
                try {
                    java.lang.reflect.Field[] fields = Button.class.getDeclaredFields();
                    for (java.lang.reflect.Field f : fields) {
                        if (Button.OnPress.class.isAssignableFrom(f.getType())) {
                            f.setAccessible(true);
                            f.set(btn, (Button.OnPress) (b) -> {
                                String initial = dirEntry.getValue();
                                // When the field is blank, the chooser opens at the game
                                // directory.
                                if (initial == null || initial.trim().isEmpty()) {
                                    initial = Minecraft.getInstance().gameDirectory.getAbsolutePath();
                                }
                                String selected = org.lwjgl.util.tinyfd.TinyFileDialogs.tinyfd_selectFolderDialog(
                                        "Select Screenshot Directory", initial
                                );
                                // A null or blank result leaves both the field and the config
                                // untouched. Otherwise the config field is set in memory at once,
                                // and unless the path is edited further, the text field's save
                                // consumer writes the same value again on save.
                                if (selected != null && !selected.trim().isEmpty()) {
                                    dirEntry.setValue(selected.trim());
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
        // Only changes which kind of pause button createPauseButton builds; the label text follows
        // the current toggle value.
        display.addEntry(
                entryBuilder.startBooleanToggle(
                        Component.literal("§f📷 Square Button Style"), config.squareButton)
                        .setDefaultValue(false)
                        .setYesNoTextSupplier(val -> val
                                ? Component.literal("§aSquare (Camera)")
                                : Component.literal("§7Normal (Wide)"))
                        .setTooltip(tip(
                                "§fGallery Button Style", "",
                                "§7When enabled, displays a compact square button", "§7with a camera icon on the pause screen.",
                                "§7When disabled, displays the standard wide text button.", "",
                                "§eDefault: §7Normal (Wide)"
                        ))
                        .setSaveConsumer(value -> config.squareButton = value)
                        .build()
        );

        // Like the browse entry, this toggle has no save consumer and exists only to hold a button
        // whose handler is replaced below.
        BooleanListEntry posEditorEntry = entryBuilder.startBooleanToggle(
                Component.literal("§f🎯 Edit Button Position"), false)
                .setDefaultValue(false)
                .setYesNoTextSupplier(val -> Component.literal("§eDrag & Drop..."))
                .setTooltip(tip(
                        "§fInteractive Button Position Editor", "",
                        "§7Opens an interactive preview screen where you can", "§7drag and drop the Gallery button to position it anywhere", "§7on your pause screen.", "",
                        "§7Replaces manual offset sliders."
                ))
                .build();

        // Swap the toggle button's press handler so it opens the position editor instead
        for (Object child : posEditorEntry.children()) {
            // Uses the same replacement of the first OnPress field as the browse button.
            if (child instanceof Button btn) {
                try {
                    java.lang.reflect.Field[] fields = Button.class.getDeclaredFields();
                    for (java.lang.reflect.Field fld : fields) {
                        if (Button.OnPress.class.isAssignableFrom(fld.getType())) {
                            fld.setAccessible(true);
                            fld.set(btn, (Button.OnPress) (b) -> {
                                // Passes the screen that is current at press time, which is this
                                // settings screen, as the editor's parent, together with the
                                // shared config instance.
                                Minecraft.getInstance().setScreen(new PositionEditorScreen(
                                        Minecraft.getInstance().screen, config));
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
        // The count is read once, when the screen is built; a count of exactly 1 drops the plural
        // s.
        display.addEntry(
                entryBuilder.startTextDescription(
                        Component.literal("§7You have §e" + config.favorites.size() + " §7favorited screenshot" + (config.favorites.size() == 1 ? "" : "s") + ".")
                ).build()
        );

        // Builds a new screen on every call, but every one of them edits the same shared config
        // instance.
        return builder.build();
    }
}
