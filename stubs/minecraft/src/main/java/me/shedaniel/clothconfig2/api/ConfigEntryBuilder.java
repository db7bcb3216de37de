// Stand-in for Cloth Config's ConfigEntryBuilder.
package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder;
import me.shedaniel.clothconfig2.impl.builders.EnumSelectorBuilder;
import me.shedaniel.clothconfig2.impl.builders.StringFieldBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextDescriptionBuilder;
import net.minecraft.network.chat.Component;

/**
 * Only four entry kinds start here; Cloth Config also offers int fields, sliders and more.
 */
public class ConfigEntryBuilder {
    public TextDescriptionBuilder startTextDescription(Component text) {
        return new TextDescriptionBuilder(text);
    }

    public BooleanToggleBuilder startBooleanToggle(Component label, boolean value) {
        return new BooleanToggleBuilder(label, value);
    }

    public <T extends Enum<?>> EnumSelectorBuilder<T> startEnumSelector(Component label, Class<T> clazz, T value) {
        return new EnumSelectorBuilder<>(label, clazz, value);
    }

    public StringFieldBuilder startStrField(Component label, String value) {
        return new StringFieldBuilder(label, value);
    }
}
