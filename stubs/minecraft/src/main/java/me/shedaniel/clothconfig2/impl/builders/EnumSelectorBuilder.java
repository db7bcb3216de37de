// Stand-in for Cloth Config's EnumSelectorBuilder.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.EnumListEntry;
import net.minecraft.network.chat.Component;

public class EnumSelectorBuilder<T extends Enum<?>> {
    private final Component label;
    private final Class<T> clazz;
    private final T value;
    private Component[] tooltip;
    private Consumer<T> saveConsumer;
    private Function<Enum, Component> nameProvider;

    public EnumSelectorBuilder(Component label, Class<T> clazz, T value) {
        this.label = label;
        this.clazz = clazz;
        this.value = value;
    }

    /**
     * The default is dropped, so the built entry has nothing to reset to; Cloth Config keeps it
     * for the entry's reset button.
     */
    public EnumSelectorBuilder<T> setDefaultValue(T defaultValue) { return this; }
    public EnumSelectorBuilder<T> setTooltip(Component... tooltip) { this.tooltip = tooltip; return this; }
    public EnumSelectorBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) { this.saveConsumer = saveConsumer; return this; }
    public EnumSelectorBuilder<T> setEnumNameProvider(Function<Enum, Component> nameProvider) { this.nameProvider = nameProvider; return this; }

    public EnumListEntry<T> build() {
        EnumListEntry<T> entry = new EnumListEntry<>(label, clazz, value, nameProvider);
        entry.setTooltip(tooltip);
        entry.setSaveConsumer(saveConsumer);
        return entry;
    }
}
