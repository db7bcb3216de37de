/*
 * Exposes Screen's protected addRenderableWidget as a Mixin invoker, so code outside a Screen
 * subclass can add widgets to any screen.
 */
package net.evbelix.screenshotgallery.mixin;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface ScreenAccessor {
    @Invoker("addRenderableWidget")
    <T extends GuiEventListener> T invokeAddRenderableWidget(T widget);
}
