/*
 * Adds a gallery icon button to the title screen once its init finishes, placing it in the same
 * row as the screen's existing sprite icon buttons and re-spacing every button in that row. The
 * whole step is skipped when the "fancymenu" mod is reported loaded. Clicking the button opens a
 * GalleryScreen with this title screen as its parent.
 */
package net.evbelix.screenshotgallery.mixin;

import java.util.ArrayList;
import java.util.List;

import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class MixinTitleScreen extends Screen {
    protected MixinTitleScreen(Component title) {
        super(title);
    }

    @Shadow
    private int getHorizontalPosition(int counter, int total, int width) {
        // Never runs; Mixin binds this shadow to the TitleScreen method of the same signature.
        throw new AssertionError();
    }

    /**
     * Injecting at RETURN means the screen's own buttons are already in children(), so they can be
     * found and moved.
     */
    @Inject(method = "init", at = @At("RETURN"))
    private void onInit(CallbackInfo ci) {
        if (isFancyMenuPresent()) {
            return;
        }

        // Collect existing icon buttons to determine total and base Y
        List<SpriteIconButton> iconButtons = new ArrayList<>();
        for (GuiEventListener child : this.children()) {
            if (child instanceof SpriteIconButton iconButton) {
                iconButtons.add(iconButton);
            }
        }

        // Use a fallback Y if no icon buttons found yet
        int y = this.height / 4 + 48 + 72 + 12;

        // Taking the first icon button's Y keeps the new button on the existing row rather than
        // the computed fallback.
        if (!iconButtons.isEmpty()) {
            y = iconButtons.get(0).getY();
        }

        // Create our new button
        // Sprite is 15x15 inside a 20 wide button
        SpriteIconButton galleryButton = SpriteIconButton.builder(
                Component.translatable("gui.screenshotgallery.gallery"),
                button -> {
                    // The click handler runs later, so minecraft is checked before switching
                    // screens.
                    if (this.minecraft != null) {
                        this.minecraft.setScreen(new GalleryScreen(this));
                    }
                },
                true).width(20)
                .sprite(ResourceLocation.fromNamespaceAndPath("screenshotgallery", "pause_menu/gallery"), 15, 15)
                .withTootip()
                .build();

        this.addRenderableWidget(galleryButton);

        // Add our button to our local list for repositioning
        iconButtons.add(galleryButton);

        // Reposition all icon buttons
        int newTotal = iconButtons.size();
        for (int i = 0; i < newTotal; i++) {
            // The counter is passed one-based, the total includes the gallery button, and the
            // width 20 matches the builder's width.
            iconButtons.get(i).setPosition(this.getHorizontalPosition(i + 1, newTotal, 20), y);
        }
    }

    private boolean isFancyMenuPresent() {
        try {
            // When FabricLoader or its methods are absent, the reflective call throws and the
            // check returns false.
            Class<?> fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = fabricLoaderClass.getMethod("getInstance").invoke(null);
            return (Boolean) fabricLoaderClass.getMethod("isModLoaded", String.class).invoke(instance, "fancymenu");
        } catch (Exception e) {
            return false;
        }
    }
}
