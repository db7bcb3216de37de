// Stand-in for Cloth Config's EnumListEntry: a button cycling through an enum's values.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class EnumListEntry<T extends Enum<?>> extends AbstractConfigListEntry<T> {
    private final T[] values;
    private int index;
    private final Button button;

    public EnumListEntry(Component label, Class<T> clazz, T value, Function<Enum, Component> nameProvider) {
        super(label);
        this.values = clazz.getEnumConstants();
        this.index = Math.max(0, java.util.Arrays.asList(values).indexOf(value));
        Function<Enum, Component> names = nameProvider != null ? nameProvider : e -> Component.literal(e.toString());
        this.button = Button.builder(names.apply(values[index]), b -> {
            index = (index + 1) % values.length;
            b.setMessage(names.apply(values[index]));
        }).size(150, 20).build();
    }

    @Override
    public T getValue() { return values[index]; }

    @Override
    public List<Button> children() { return List.of(button); }
}
