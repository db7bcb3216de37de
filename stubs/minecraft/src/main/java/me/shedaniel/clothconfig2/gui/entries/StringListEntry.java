// Stand-in for Cloth Config's StringListEntry: a text field row whose error supplier can block saving.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class StringListEntry extends AbstractConfigListEntry<String> {
    private final EditBox field;
    private final Function<String, Optional<Component>> errorSupplier;

    public StringListEntry(Component label, String value, Function<String, Optional<Component>> errorSupplier) {
        super(label);
        this.errorSupplier = errorSupplier;
        this.field = new EditBox(0, 0, 150, 20, label);
        field.setValue(value != null ? value : "");
    }

    @Override
    public String getValue() { return field.getValue(); }

    public void setValue(String value) { field.setValue(value); }

    @Override
    public Optional<Component> getError() {
        return errorSupplier != null ? errorSupplier.apply(getValue()) : Optional.empty();
    }

    @Override
    public List<EditBox> children() {
        return List.of(field);
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y, int width) {
        field.setBorderColor(getError().isPresent() ? 0xFFFF5555 : 0xFFA0A0A0);
        super.render(graphics, x, y, width);
    }
}
