// Stand-in for Cloth Config's StringFieldBuilder.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.StringListEntry;
import net.minecraft.network.chat.Component;

public class StringFieldBuilder {
    private final Component label;
    private final String value;
    private Component[] tooltip;
    private Consumer<String> saveConsumer;
    private Function<String, Optional<Component>> errorSupplier;

    public StringFieldBuilder(Component label, String value) {
        this.label = label;
        this.value = value;
    }

    /**
     * The default is dropped, so the built entry has nothing to reset to; Cloth Config keeps it
     * for the entry's reset button.
     */
    public StringFieldBuilder setDefaultValue(String defaultValue) { return this; }
    public StringFieldBuilder setTooltip(Component... tooltip) { this.tooltip = tooltip; return this; }
    public StringFieldBuilder setSaveConsumer(Consumer<String> saveConsumer) { this.saveConsumer = saveConsumer; return this; }
    public StringFieldBuilder setErrorSupplier(Function<String, Optional<Component>> errorSupplier) { this.errorSupplier = errorSupplier; return this; }

    public StringListEntry build() {
        StringListEntry entry = new StringListEntry(label, value, errorSupplier);
        entry.setTooltip(tooltip);
        entry.setSaveConsumer(saveConsumer);
        return entry;
    }
}
