package net.evbelix.screenshotgallery.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.evbelix.screenshotgallery.GalleryKeyBinding;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.fabric.compat.fancymenu.FancyMenuCompat;
import net.evbelix.screenshotgallery.gui.ConfigScreenFactory;
import net.evbelix.screenshotgallery.gui.GalleryButtonFactory;
import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.evbelix.screenshotgallery.mixin.ScreenAccessor;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric client entrypoint for Screenshot Gallery (Minecraft 1.21.11).
 * <p>
 * Responsibilities:
 * <ul>
 *   <li>Register the keybinding</li>
 *   <li>Open the {@link GalleryScreen} when pressed while in a world with no screen open</li>
 *   <li>Initialise the FancyMenu compatibility layer if the mod is present</li>
 * </ul>
 */
public class ScreenshotGalleryFabric implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotGalleryFabric.class);

    /**
     * Static so isFancyMenuLoaded() needs no instance. False until onInitializeClient runs, and
     * reset to false if the compat layer fails to initialise.
     */
    private static boolean fancyMenuLoaded = false;

    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing Screenshot Gallery (Fabric 1.21.11)");

        // Load / create config
        ScreenshotGalleryConfig.getInstance();

        // Register keybinding
        KeyBindingHelper.registerKeyBinding(GalleryKeyBinding.OPEN_GALLERY);

// End-of-tick: open gallery on keypress
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops until the binding reports no further presses, so every press queued during one
            // tick is consumed here instead of carrying over.
            while (GalleryKeyBinding.OPEN_GALLERY.method_1436()) {
                if (client.field_1724 != null && client.field_1755 == null) {
                    // In-world, no screen open — open standalone gallery
                    client.method_1507(new GalleryScreen(null));
                }
                // Any other screen (pause menu, inventory, etc.): no-op
            }
        });

        // ── FancyMenu compatibility ────────────────────────────────────────
        fancyMenuLoaded = FabricLoader.getInstance().isModLoaded("fancymenu");
        if (fancyMenuLoaded) {
            LOGGER.info("FancyMenu detected \u2014 activating compatibility layer");
            // Catching Throwable covers errors as well as exceptions, so a failing compat layer
            // never aborts client initialisation.
            try {
                FancyMenuCompat.init();
            } catch (Throwable t) {
                LOGGER.warn("Failed to initialize FancyMenu compat (this is non-fatal)", t);
                fancyMenuLoaded = false;
            }

            // Add the Gallery button directly to the pause screen's widget list.
            registerScreenEventButton();
        }
    }

    /**
     * Registers an {@code AFTER_INIT} screen event listener that injects our
     * Gallery button into the vanilla {@link class_433} widget list.
     * Only registered when FancyMenu is installed.
     */
    private void registerScreenEventButton() {
        // Fires after every screen init, so the instanceof check limits injection to the pause
        // screen.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof class_433) {
                class_433 pauseScreen = (class_433) screen;
                // Add the widget through the ScreenAccessor mixin interface.
                ScreenAccessor accessor = (ScreenAccessor) pauseScreen;
                accessor.invokeAddRenderableWidget(
                GalleryButtonFactory.createPauseButton(scaledWidth, scaledHeight, pauseScreen));
                LOGGER.debug("Gallery button added to PauseScreen via ScreenEvents (FancyMenu compat)");
            }
        });
    }

    /** @return true if FancyMenu is loaded (compat mode active) */
    public static boolean isFancyMenuLoaded() {
        return fancyMenuLoaded;
    }
    /**
     * Creates the configuration screen.
     * 
     * @param parent Parent screen
     * @return GUI object
     */
    public static class_437 createConfigScreen(class_437 parent) {
    return ConfigScreenFactory.createConfigScreen(parent);
    }

}
