/*
 * Adds a gallery button to the pause menu by injecting into PauseScreen's init; extending Screen
 * gives the mixin access to the screen's size and widget list.
 */
package net.evbelix.screenshotgallery.fabric.mixin;

import net.evbelix.screenshotgallery.gui.GalleryButtonFactory;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class MixinGameMenu extends Screen {
    protected MixinGameMenu(Component title) {
        super(title);
    }

    /**
     * TAIL runs after vanilla widgets exist, so the button is appended last, and width and height
     * are already set.
     */
    @Inject(method = "init", at = @At("TAIL"))
    protected void onInit(CallbackInfo ci) {
        // Passing this lets the factory link the button back to the pause screen.
        this.addRenderableWidget(GalleryButtonFactory.createPauseButton(this.width, this.height, this));
    }
}
