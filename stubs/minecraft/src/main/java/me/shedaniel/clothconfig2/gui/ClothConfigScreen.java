// Stand-in for Cloth Config's config screen: every category's entries (label, field, tooltip, error), Cancel and Save.
package me.shedaniel.clothconfig2.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lays every category out on one page that never scrolls: a 12-pixel heading, then a 22-pixel row
 * for each entry. Rows below the window's height are cut off. Cloth Config instead puts categories
 * on tabs and scrolls the entry list.
 */
public class ClothConfigScreen extends Screen {
    private static final int ROW_H = 22;
    private final Screen parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;
    private final boolean transparentBackground;
    private Button saveButton;

    public ClothConfigScreen(Screen parent, Component title, List<ConfigCategory> categories, Runnable savingRunnable, boolean transparentBackground) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
        this.transparentBackground = transparentBackground;
    }

    private int left() { return width / 2 - 170; }

    @Override
    protected void init() {
        int y = 28;
        for (ConfigCategory category : categories) {
            y += 12;
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                entry.layout(left(), y, 340);
                for (GuiEventListener child : entry.children()) addRenderableWidget(child);
                y += ROW_H;
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(width / 2 - 154, height - 26, 150, 20).build());
        saveButton = addRenderableWidget(Button.builder(Component.literal("Save Changes"), b -> save())
                .bounds(width / 2 + 4, height - 26, 150, 20).build());
    }

    private Optional<Component> firstError() {
        for (ConfigCategory category : categories)
            for (AbstractConfigListEntry<?> entry : category.getEntries())
                if (entry.getError().isPresent()) return entry.getError();
        return Optional.empty();
    }

    /** Runs each entry's save consumer, then the saving runnable, and goes back; refused while an entry shows an error. */
    public void save() {
        if (firstError().isPresent()) return;
        for (ConfigCategory category : categories)
            for (AbstractConfigListEntry<?> entry : category.getEntries()) entry.save();
        savingRunnable.run();
        minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Optional<Component> error = firstError();
        saveButton.active = error.isEmpty();
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFFFF);
        List<Component> tooltip = new ArrayList<>();
        int y = 28;
        for (ConfigCategory category : categories) {
            graphics.drawString(font, category.getCategoryKey(), left(), y, 0xFFFFFFFF);
            y += 12;
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                entry.render(graphics, left(), y, 340);
                if (mouseX >= left() && mouseX < left() + 340 && mouseY >= y && mouseY < y + ROW_H)
                    tooltip = Arrays.asList(entry.getTooltip());
                y += ROW_H;
            }
        }
        error.ifPresent(e -> graphics.drawCenteredString(font, e, width / 2, height - 40, 0xFFFF5555));
        graphics.renderTooltip(font, tooltip, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, transparentBackground && minecraft.level != null ? 0xA0101010 : 0xFF1E2A3A);
    }
}
