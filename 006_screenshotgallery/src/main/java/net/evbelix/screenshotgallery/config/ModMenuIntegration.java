/*
 * Supplies Mod Menu with a factory that builds a Cloth Config settings page for the gallery.
 * getModConfigScreenFactory returns a method reference, so createConfigScreen runs each time the
 * page is opened and reads current values from the ScreenshotGalleryConfig singleton. Two
 * categories each hold a text description followed by one boolean toggle. Each toggle's save
 * consumer writes into that shared config object, and the builder's saving runnable calls save on
 * the same instance.
 */
package net.evbelix.screenshotgallery.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/**
 * Mod Menu integration for the Screenshot Gallery config screen.
 */
public class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The method reference fits the factory's single-argument shape and receives the parent
        // that Mod Menu passes in.
        return this::createConfigScreen;
    }

    private class_437 createConfigScreen(class_437 parent) {
        // Toggles start from the singleton's current fields, so reopening the page shows the last
        // stored values rather than the defaults.
        ScreenshotGalleryConfig config = ScreenshotGalleryConfig.getInstance();

        // config::save is bound to this same instance, so it persists whatever the save consumers
        // below have written into it.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(class_2561.method_43470("§b📷 §fScreenshot Gallery §7Settings"))
                .setTransparentBackground(true)
                .setSavingRunnable(config::save);

        // One entry builder serves both categories, and entries appear in the order they are
        // added, so each description sits above its toggle.
        ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // Display Category
        ConfigCategory display = builder.getOrCreateCategory(class_2561.method_43470("§b⬛ §fDisplay"));

        display.addEntry(
                entryBuilder
                        .startTextDescription(class_2561.method_43470("§7Customize how the gallery looks and feels."))
                        .build()
        );

        // setDefaultValue(true) only sets what a reset restores, while the starting state comes
        // from config.fadeAnimations. The empty tooltip lines act as blank spacers.
        display.addEntry(
                entryBuilder
                        .startBooleanToggle(
                                class_2561.method_43470("§f✨ Fade Animations"),
                                config.fadeAnimations
                        )
                        .setDefaultValue(true)
                        .setTooltip(
                                class_2561.method_43470("§fEnable smooth fade transitions"),
                                class_2561.method_43470(""),
                                class_2561.method_43470("§7Adds a polished look when opening"),
                                class_2561.method_43470("§7and closing the fullscreen view"),
                                class_2561.method_43470(""),
                                class_2561.method_43470("§eDefault: §aEnabled")
                        )
                        .setSaveConsumer(newValue -> config.fadeAnimations = newValue)
                        .build()
        );

        // Behavior Category
        ConfigCategory behavior = builder.getOrCreateCategory(class_2561.method_43470("§a⚙ §fBehavior"));

        behavior.addEntry(
                entryBuilder
                        .startTextDescription(class_2561.method_43470("§7Control how the gallery updates and responds."))
                        .build()
        );

        // This follows the same pattern; its save consumer only sets config.autoRefresh, and
        // nothing in this class reads that flag.
        behavior.addEntry(
                entryBuilder
                        .startBooleanToggle(
                                class_2561.method_43470("§f🔄 Auto-Refresh"),
                                config.autoRefresh
                        )
                        .setDefaultValue(true)
                        .setTooltip(
                                class_2561.method_43470("§fAutomatically detect new screenshots"),
                                class_2561.method_43470(""),
                                class_2561.method_43470("§7When enabled, the gallery will refresh"),
                                class_2561.method_43470("§7when new screenshots are taken"),
                                class_2561.method_43470(""),
                                class_2561.method_43470("§cDisable if experiencing performance issues"),
                                class_2561.method_43470(""),
                                class_2561.method_43470("§eDefault: §aEnabled")
                        )
                        .setSaveConsumer(newValue -> config.autoRefresh = newValue)
                        .build()
        );

        // A new page is built on every call, so nothing is kept between openings except what lives
        // in the config singleton.
        return builder.build();
    }
}
