// Stand-in for Minecraft's net.minecraft.client.gui.components.SpriteIconButton: a button showing a GUI sprite, with or without its text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SpriteIconButton extends Button {
    private final ResourceLocation sprite;
    private final int spriteWidth, spriteHeight;
    private final boolean iconOnly;

    protected SpriteIconButton(int width, int height, Component message, OnPress onPress, boolean iconOnly,
                               ResourceLocation sprite, int spriteWidth, int spriteHeight) {
        super(0, 0, width, height, message, onPress);
        this.iconOnly = iconOnly;
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress, iconOnly);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderButtonFace(graphics, !iconOnly);
        int sx = iconOnly ? getX() + (width - spriteWidth) / 2 : getX() + width - spriteWidth - 2;
        graphics.blitSprite(sprite, sx, getY() + (height - spriteHeight) / 2, spriteWidth, spriteHeight);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private final boolean iconOnly;
        private int width = 150, height = 20;
        private ResourceLocation sprite;
        private int spriteWidth, spriteHeight;
        private boolean tooltip;

        public Builder(Component message, OnPress onPress, boolean iconOnly) {
            this.message = message;
            this.onPress = onPress;
            this.iconOnly = iconOnly;
        }

        public Builder width(int width) { this.width = width; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }

        public Builder sprite(ResourceLocation sprite, int spriteWidth, int spriteHeight) {
            this.sprite = sprite;
            this.spriteWidth = spriteWidth;
            this.spriteHeight = spriteHeight;
            return this;
        }

        /** Shows the button's message as its tooltip (the game's own spelling). */
        public Builder withTootip() { this.tooltip = true; return this; }

        public SpriteIconButton build() {
            SpriteIconButton button = new SpriteIconButton(width, height, message, onPress, iconOnly, sprite, spriteWidth, spriteHeight);
            if (tooltip) button.setTooltip(message);
            return button;
        }
    }
}
