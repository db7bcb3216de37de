/*
 * Builds the Cloth Config settings screen for the gallery and reads its starting values from the
 * shared ScreenshotGalleryConfig instance. Each entry starts from the current field value. Each
 * entry also has a save consumer that writes the chosen value back onto that same instance, and
 * the builder's saving runnable then calls config.save to persist them. The three label helpers
 * turn enum constants into selector text, and tip turns plain strings into tooltip lines. Entries
 * appear in the order they are added, split into a Display and a Behavior category.
 */
package net.evbelix.screenshotgallery.gui;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigScreenFactory {

    /**
     * Wraps each string in a literal Component, one per tooltip line. An empty string gives a
     * blank spacer line, and no arguments give an empty array.
     */
    private static Component[] tip(String... lines) {
        Component[] result = new Component[lines.length];
        for (int i = 0; i < lines.length; i++) result[i] = Component.literal(lines[i]);
        return result;
    }

    /**
     * Switch expression with no default branch, so adding a GridSize constant without a case here
     * stops compilation instead of showing a missing label.
     */
    private static String gridSizeLabel(ScreenshotGalleryConfig.GridSize s) {
        return switch (s) {
            case MEDIUM -> "Normal (4 Columns, Default)";
            case LARGE  -> "Large (3 Columns)";
        };
    }

    /**
     * The pixel sizes in these labels are display text only; this method sets no texture size
     * itself.
     */
    private static String thumbnailSizeLabel(ScreenshotGalleryConfig.ThumbnailSize s) {
        return switch (s) {
            case SMALL  -> "Small (160px, Default)";
            case MEDIUM -> "Medium (240px)";
            case LARGE  -> "Large (320px)";
        };
    }

    private static String refreshSpeedLabel(ScreenshotGalleryConfig.RefreshSpeed s) {
        return switch (s) {
            case FAST   -> "Fast (1 second)";
            case NORMAL -> "Normal (2 seconds, Default)";
            case SLOW   -> "Slow (5 seconds)";
        };
    }

    public static Screen createConfigScreen(Screen parent) {
        // The save consumers below capture this instance, so saving writes into the same object
        // that config::save persists.
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();

        // Closing the screen returns to parent. The § sequences in titles and labels are Minecraft
        // formatting codes for colour.
        ConfigBuilder builder = ConfigBuilder.create()
            .setParentScreen(parent)
            .setTitle(Component.literal("§b📷 §fScreenshot Gallery §7Settings"))
            .setTransparentBackground(true)
            .setSavingRunnable(config::save);

        ConfigEntryBuilder eb = builder.entryBuilder();

        // ── DISPLAY ────────────────────────────────────────────────────────────
        ConfigCategory display = builder.getOrCreateCategory(
            Component.literal("§b⬛ §fDisplay"));

        display.addEntry(eb.startTextDescription(
            Component.literal("§7Customize how the gallery looks and feels."))
            .build());

        // setDefaultValue only sets what the entry's reset restores. The value shown at first
        // comes from config.fadeAnimations.
        display.addEntry(eb.startBooleanToggle(
            Component.literal("§f✨ Fade Animations"), config.fadeAnimations)
            .setDefaultValue(true)
            .setTooltip(tip(
                "§fEnable smooth fade transitions",
                "",
                "§7Adds a polished look when opening",
                "§7and closing the fullscreen view",
                "",
                "§eDefault: §aEnabled"))
            .setSaveConsumer(v -> config.fadeAnimations = v)
            .build());

        // The name provider receives the constant without its enum type, hence the cast. The cast
        // holds only while the class passed here matches the one cast to.
        display.addEntry(eb.startEnumSelector(
            Component.literal("§f🖼 Gallery Layout"),
            ScreenshotGalleryConfig.GridSize.class, config.gridSize)
            .setDefaultValue(ScreenshotGalleryConfig.GridSize.MEDIUM)
            .setEnumNameProvider(val -> Component.literal(
                gridSizeLabel((ScreenshotGalleryConfig.GridSize) val)))
            .setTooltip(tip(
                "§fChoose how many columns appear in the grid",
                "",
                "§7Normal — 4 columns (more screenshots visible)",
                "§7Large  — 3 columns (bigger thumbnails)",
                "",
                "§eDefault: §fNormal (4 Columns)"))
            .setSaveConsumer(v -> config.gridSize = v)
            .build());

        display.addEntry(eb.startEnumSelector(
            Component.literal("§f🔍 Thumbnail Size"),
            ScreenshotGalleryConfig.ThumbnailSize.class, config.thumbnailSize)
            .setDefaultValue(ScreenshotGalleryConfig.ThumbnailSize.SMALL)
            .setEnumNameProvider(val -> Component.literal(
                thumbnailSizeLabel((ScreenshotGalleryConfig.ThumbnailSize) val)))
            .setTooltip(tip(
                "§fMaximum texture resolution for thumbnails",
                "",
                "§7Higher values use more VRAM",
                "",
                "§eDefault: §fSmall (160px)"))
            .setSaveConsumer(v -> config.thumbnailSize = v)
            .build());

        display.addEntry(eb.startBooleanToggle(
            Component.literal("§f📍 Show Metadata"), config.showMetadata)
            .setDefaultValue(true)
            .setTooltip(tip(
                "§fDisplay location details",
                "",
                "§7Shows coordinates, biome, and world name",
                "§7when viewing a screenshot in fullscreen",
                "",
                "§eDefault: §aEnabled"))
            .setSaveConsumer(v -> config.showMetadata = v)
            .build());

        // The count is read once when the screen is built, so it does not change while the screen
        // is open. One favorite reads "1 favorited screenshot"; 0 or 3 use the plural.
        display.addEntry(eb.startTextDescription(
            Component.literal("§7You have §e" + config.favorites.size() + " §7favorited screenshot" + (config.favorites.size() == 1 ? "" : "s") + "."))
            .build());

        // ── BEHAVIOR ───────────────────────────────────────────────────────────
        ConfigCategory behavior = builder.getOrCreateCategory(
            Component.literal("§a⚙ §fBehavior"));

        behavior.addEntry(eb.startTextDescription(
            Component.literal("§7Control how the gallery updates and responds."))
            .build());

        behavior.addEntry(eb.startBooleanToggle(
            Component.literal("§f🔄 Auto-Refresh"), config.autoRefresh)
            .setDefaultValue(true)
            .setTooltip(tip(
                "§fAutomatically detect new screenshots",
                "",
                "§7When enabled, the gallery will refresh",
                "§7when new screenshots are taken",
                "",
                "§cDisable if experiencing performance issues",
                "",
                "§eDefault: §aEnabled"))
            .setSaveConsumer(v -> config.autoRefresh = v)
            .build());

        // This entry is not disabled when Auto-Refresh is off. Both values are saved independently
        // of each other.
        behavior.addEntry(eb.startEnumSelector(
            Component.literal("§f⏱ Refresh Speed"),
            ScreenshotGalleryConfig.RefreshSpeed.class, config.refreshSpeed)
            .setDefaultValue(ScreenshotGalleryConfig.RefreshSpeed.NORMAL)
            .setEnumNameProvider(val -> Component.literal(
                refreshSpeedLabel((ScreenshotGalleryConfig.RefreshSpeed) val)))
            .setTooltip(tip(
                "§fHow often the gallery checks for new screenshots",
                "",
                "§7Only applies when Auto-Refresh is enabled",
                "",
                "§cFast speeds may impact performance",
                "",
                "§eDefault: §fNormal (2 seconds)"))
            .setSaveConsumer(v -> config.refreshSpeed = v)
            .build());

        // Nothing is written to config until the user saves. At that point the save consumers
        // update the fields and config.save persists them.
        return builder.build();
    }
}
