// Stand-in for Cloth Config's ConfigBuilder: collects categories and builds the config screen.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigBuilder {
    private Screen parent;
    private Component title = Component.literal("Config");
    private boolean transparentBackground;
    private Runnable savingRunnable = () -> { };
    private final List<ConfigCategory> categories = new ArrayList<>();
    private final ConfigEntryBuilder entryBuilder = new ConfigEntryBuilder();

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setParentScreen(Screen parent) { this.parent = parent; return this; }
    public ConfigBuilder setTitle(Component title) { this.title = title; return this; }
    public ConfigBuilder setTransparentBackground(boolean transparent) { this.transparentBackground = transparent; return this; }
    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) { this.savingRunnable = savingRunnable; return this; }
    public ConfigEntryBuilder entryBuilder() { return entryBuilder; }

    public ConfigCategory getOrCreateCategory(Component name) {
        for (ConfigCategory c : categories) if (c.getCategoryKey().getString().equals(name.getString())) return c;
        ConfigCategory category = new ConfigCategory(name);
        categories.add(category);
        return category;
    }

    public Screen build() {
        // This stub builds a screen even with no categories, whereas Cloth Config's build throws
        // when no category was created.
        return new ClothConfigScreen(parent, title, categories, savingRunnable, transparentBackground);
    }
}
