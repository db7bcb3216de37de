// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: the game menu, its six rows of buttons at width / 2 - 102.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Six 20-pixel rows with 4-pixel gaps are centred vertically.
 */
public class PauseScreen extends Screen {
    private static final int ROWS = 6;

    public PauseScreen(boolean showPauseMenu) {
        // showPauseMenu is ignored, so the buttons are always built, whereas the game shows none
        // when it is false.
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        int y = firstRowY();
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> minecraft.setScreen(null))
                .bounds(width / 2 - 102, y, 204, 20).build());
        // The game's own screens behind these buttons are not rebuilt: they do nothing.
        pair("Advancements", "Statistics", y + 24);
        pair("Give Feedback", "Report Bugs", y + 48);
        addRenderableWidget(Button.builder(Component.literal("Mods"), b -> minecraft.openModList(this))
                .bounds(width / 2 - 102, y + 72, 204, 20).build());
        pair("Options...", "Open to LAN", y + 96);
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), b -> minecraft.disconnect())
                .bounds(width / 2 - 102, y + 120, 204, 20).build());
    }

    private void pair(String left, String right, int y) {
        addRenderableWidget(Button.builder(Component.literal(left), b -> {}).bounds(width / 2 - 102, y, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal(right), b -> {}).bounds(width / 2 + 4, y, 98, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, firstRowY() - 20, 0xFFFFFFFF);
    }

    private int firstRowY() {
        return (height - (ROWS * 20 + (ROWS - 1) * 4)) / 2;
    }
}
