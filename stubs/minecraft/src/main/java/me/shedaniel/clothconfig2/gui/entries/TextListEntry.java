// Stand-in for Cloth Config's TextListEntry: a line of description text.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class TextListEntry extends AbstractConfigListEntry<Object> {
    public TextListEntry(Component text) {
        super(text);
    }

    @Override
    public Object getValue() { return null; }

    @Override
    public List<GuiEventListener> children() { return List.of(); }
}
