// Stand-in for Cloth Config's me.shedaniel.clothconfig2.api.AbstractConfigListEntry: one row of a config screen.
package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractConfigListEntry<T> {
    private final Component label;
    private Component[] tooltip = new Component[0];
    private Consumer<T> saveConsumer;

    protected AbstractConfigListEntry(Component label) {
        this.label = label;
    }

    public abstract T getValue();

    /** The widgets of the row, which the screen places and routes events to. */
    public abstract List<? extends GuiEventListener> children();

    public Optional<Component> getError() { return Optional.empty(); }

    public void setTooltip(Component[] tooltip) { this.tooltip = tooltip != null ? tooltip : new Component[0]; }
    public Component[] getTooltip() { return tooltip; }
    public void setSaveConsumer(Consumer<T> saveConsumer) { this.saveConsumer = saveConsumer; }

    public void save() {
        if (saveConsumer != null) saveConsumer.accept(getValue());
    }

    /** Places the row's widgets with the label at (x, y) and the field right-aligned within width. */
    public void layout(int x, int y, int width) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget w) w.setPosition(x + width - w.getWidth(), y);
        }
    }

    public void render(GuiGraphics graphics, int x, int y, int width) {
        graphics.drawString(Minecraft.getInstance().font, label, x, y + 6, getError().isPresent() ? 0xFFFF5555 : 0xFFFFFFFF);
    }
}
