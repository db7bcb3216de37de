// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: Singleplayer, Mods and Quit Game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> minecraft.startSingleplayer())
                .bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Mods"), b -> minecraft.openModList(this))
                .bounds(width / 2 - 100, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> minecraft.stop())
                .bounds(width / 2 - 100, y + 48, 200, 20).build());
    }

    /** The x of icon button number counter (from 1) of total, each width wide, centred under the menu. */
    private int getHorizontalPosition(int counter, int total, int width) {
        int rowWidth = total * width + (total - 1) * 4;
        return this.width / 2 - rowWidth / 2 + (counter - 1) * (width + 4);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, "MINECRAFT", width / 2, height / 4, 0xFFFFFFFF);
        graphics.drawString(font, "Minecraft (stand-in)", 2, height - 10, 0xFFFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
