// Stand-in for Cloth Config's BooleanToggleBuilder.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import net.minecraft.network.chat.Component;

public class BooleanToggleBuilder {
    private final Component label;
    private final boolean value;
    private Component[] tooltip;
    private Consumer<Boolean> saveConsumer;
    private Function<Boolean, Component> yesNoText;

    public BooleanToggleBuilder(Component label, boolean value) {
        this.label = label;
        this.value = value;
    }

    /**
     * The default is dropped, so the built entry has nothing to reset to; Cloth Config keeps it
     * for the entry's reset button.
     */
    public BooleanToggleBuilder setDefaultValue(boolean defaultValue) { return this; }
    public BooleanToggleBuilder setTooltip(Component... tooltip) { this.tooltip = tooltip; return this; }
    public BooleanToggleBuilder setSaveConsumer(Consumer<Boolean> saveConsumer) { this.saveConsumer = saveConsumer; return this; }
    public BooleanToggleBuilder setYesNoTextSupplier(Function<Boolean, Component> yesNoText) { this.yesNoText = yesNoText; return this; }

    public BooleanListEntry build() {
        BooleanListEntry entry = new BooleanListEntry(label, value, yesNoText);
        entry.setTooltip(tooltip);
        entry.setSaveConsumer(saveConsumer);
        return entry;
    }
}
