// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: the game menu, its rows of buttons at width / 2 - 102.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private static final int ROWS = 3;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        int y = (height - (ROWS * 20 + (ROWS - 1) * 4)) / 2;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> minecraft.setScreen(null))
                .bounds(width / 2 - 102, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Mods"), b -> minecraft.openModList(this))
                .bounds(width / 2 - 102, y + 24, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), b -> minecraft.disconnect())
                .bounds(width / 2 - 102, y + 48, 204, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, (height - (ROWS * 20 + (ROWS - 1) * 4)) / 2 - 20, 0xFFFFFFFF);
    }
}
