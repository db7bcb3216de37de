/*
 * Builds the Cloth Config settings screen for the gallery, reading current values from the shared
 * config object and writing edits back to it. Entries fall into a Display category and a Behavior
 * category; each toggle or enum selector starts at the config's current value, shows a tooltip,
 * and has a save consumer that assigns its field. The favorites count is text fixed when the
 * screen is built, so it does not change while the screen stays open.
 */
package net.evbelix.screenshotgallery.gui;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ConfigScreenFactory {

    /**
     * Turns each string into its own class_2561 line through method_43470, so an empty string
     * yields a blank tooltip line.
     */
    private static class_2561[] tip(String... lines) {
        class_2561[] result = new class_2561[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = class_2561.method_43470(lines[i]);
        }
        return result;
    }

    /**
     * This switch expression has no default, so adding a GridSize constant without a label here
     * stops compilation; these labels differ from the enum's toString by marking the default.
     */
    private static String gridSizeLabel(ScreenshotGalleryConfig.GridSize size) {
        return switch (size) {
            case MEDIUM -> "Normal (4 Columns, Default)";
            case LARGE  -> "Large (3 Columns)";
        };
    }

    private static String thumbnailSizeLabel(ScreenshotGalleryConfig.ThumbnailSize size) {
        return switch (size) {
            case SMALL  -> "Small (160px, Default)";
            case MEDIUM -> "Medium (240px)";
            case LARGE  -> "Large (320px)";
        };
    }

    private static String refreshSpeedLabel(ScreenshotGalleryConfig.RefreshSpeed speed) {
        return switch (speed) {
            case FAST   -> "Fast (1 second)";
            case NORMAL -> "Normal (2 seconds, Default)";
            case SLOW   -> "Slow (5 seconds)";
        };
    }

    /**
     * Returns a new screen on each call; parent is passed to setParentScreen as the screen to
     * return to when this one closes.
     */
    public static class_437 createConfigScreen(class_437 parent) {
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();

        // setSavingRunnable persists the whole object through save after the entries' save
        // consumers have applied their values; the § codes in these strings are Minecraft color
        // codes.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(class_2561.method_43470("§b📷 §fScreenshot Gallery §7Settings"))
                .setTransparentBackground(true)
                .setSavingRunnable(config::save);

        // One entry builder serves both categories; each start method returns a fresh entry
        // builder that build finishes.
        ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // ── Display ───────────────────────────────────────────────────────────
        ConfigCategory display = builder.getOrCreateCategory(
                class_2561.method_43470("§b⬛ §fDisplay"));

        display.addEntry(entryBuilder
                .startTextDescription(class_2561.method_43470(
                        "§7Customize how the gallery looks and feels."))
                .build());

        // The default value drives the entry's reset button and must match the field initializer
        // in the config class, here true.
        display.addEntry(entryBuilder
                .startBooleanToggle(class_2561.method_43470("§f✨ Fade Animations"), config.fadeAnimations)
                .setDefaultValue(true)
                .setTooltip(tip(
                        "§fEnable smooth fade transitions",
                        "",
                        "§7Adds a polished look when opening",
                        "§7and closing the fullscreen view",
                        "",
                        "§eDefault: §aEnabled"))
                .setSaveConsumer(value -> config.fadeAnimations = value)
                .build());

        // setDefaultValue matches the MEDIUM initializer and ensureDefaults, so change them
        // together; the name provider receives the constant as a plain Enum, which is why it is
        // cast before lookup.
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
                        "§eDefault: §fNormal (4 Columns)"))
                .setSaveConsumer(value -> config.gridSize = value)
                .build());

        // Stores only the choice; getThumbnailSize turns it into 160, 240 or 320 pixels for
        // whatever code reads it.
        display.addEntry(entryBuilder
				.startEnumSelector(class_2561.method_43470("§f🔍 Thumbnail Size"),
						ScreenshotGalleryConfig.ThumbnailSize.class, config.thumbnailSize)
				.setDefaultValue(ScreenshotGalleryConfig.ThumbnailSize.SMALL)
				.setEnumNameProvider(val -> class_2561.method_43470(
						thumbnailSizeLabel((ScreenshotGalleryConfig.ThumbnailSize) val)))
				.setTooltip(tip(
						"§fMaximum texture resolution for thumbnails",
						"",
						"§7Higher values use more VRAM",
						"",
						"§eDefault: §fSmall (160px)"))
				.setSaveConsumer(value -> config.thumbnailSize = value)
				.build());

        // Like the other toggles, this only assigns the field on save; whether metadata is shown
        // is decided by code that reads showMetadata.
        display.addEntry(entryBuilder
                .startBooleanToggle(class_2561.method_43470("§f📍 Show Metadata"), config.showMetadata)
                .setDefaultValue(true)
                .setTooltip(tip(
                        "§fDisplay location details",
                        "",
                        "§7Shows coordinates, biome, and world name",
                        "§7when viewing a screenshot in fullscreen",
                        "",
                        "§eDefault: §aEnabled"))
                .setSaveConsumer(value -> config.showMetadata = value)
                .build());

        // Favorites counter
        display.addEntry(entryBuilder
                .startTextDescription(class_2561.method_43470(
                        "§7You have §e" + config.favorites.size() + " §7" +
                        "favorited screenshot" + (config.favorites.size() == 1 ? "" : "s") + "."))
                .build());

        // ── Behavior ──────────────────────────────────────────────────────────
        ConfigCategory behavior = builder.getOrCreateCategory(
                class_2561.method_43470("§a⚙ §fBehavior"));

        behavior.addEntry(entryBuilder
                .startTextDescription(class_2561.method_43470(
                        "§7Control how the gallery updates and responds."))
                .build());

        // The refresh speed entry below is saved regardless of this toggle; the two values are
        // stored independently.
        behavior.addEntry(entryBuilder
                .startBooleanToggle(class_2561.method_43470("§f🔄 Auto-Refresh"), config.autoRefresh)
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
                .setSaveConsumer(value -> config.autoRefresh = value)
                .build());

        // Picks the interval that getRefreshIntervalMs returns: FAST gives 1000, NORMAL 2000 and
        // SLOW 5000 milliseconds.
        behavior.addEntry(entryBuilder
                .startEnumSelector(class_2561.method_43470("§f⏱ Refresh Speed"),
                        ScreenshotGalleryConfig.RefreshSpeed.class, config.refreshSpeed)
                .setDefaultValue(ScreenshotGalleryConfig.RefreshSpeed.NORMAL)
                .setEnumNameProvider(val -> class_2561.method_43470(
                        refreshSpeedLabel((ScreenshotGalleryConfig.RefreshSpeed) val)))
                .setTooltip(tip(
                        "§fHow often the gallery checks for new screenshots",
                        "",
                        "§7Only applies when Auto-Refresh is enabled",
                        "",
                        "§cFast speeds may impact performance",
                        "",
                        "§eDefault: §fNormal (2 seconds)"))
                .setSaveConsumer(value -> config.refreshSpeed = value)
                .build());

        // Builds the screen; nothing reaches disk until the user saves, since save runs only
        // through the saving runnable.
        return builder.build();
    }
}
