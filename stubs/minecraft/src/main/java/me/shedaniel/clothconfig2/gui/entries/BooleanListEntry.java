// Stand-in for Cloth Config's BooleanListEntry: a toggle button row.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class BooleanListEntry extends AbstractConfigListEntry<Boolean> {
    private boolean value;
    private final Function<Boolean, Component> yesNoText;
    private final Button toggle;

    public BooleanListEntry(Component label, boolean value, Function<Boolean, Component> yesNoText) {
        super(label);
        this.value = value;
        this.yesNoText = yesNoText != null ? yesNoText : v -> Component.literal(v ? "§aYes" : "§cNo");
        this.toggle = Button.builder(this.yesNoText.apply(value), b -> {
            this.value = !this.value;
            b.setMessage(this.yesNoText.apply(this.value));
        }).size(150, 20).build();
    }

    @Override
    public Boolean getValue() { return value; }

    @Override
    public List<Button> children() { return List.of(toggle); }
}
