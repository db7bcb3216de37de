/*
 * NeoForge entry point that wires the screenshot gallery into the client. The constructor runs the
 * shared client init and loads the config on every side. On the client only, it hooks this
 * instance into the game event bus, adds a key-mapping listener on the mod bus and registers a
 * config screen factory. Each client tick turns gallery key presses into an opened gallery screen.
 * Each pause or title screen init adds a gallery button.
 */
package net.evbelix.screenshotgallery.neoforge;

import net.evbelix.screenshotgallery.GalleryKeyBinding;
import net.evbelix.screenshotgallery.ScreenshotGalleryClient;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.gui.GalleryButtonFactory;
import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ScreenshotGalleryNeoForge.MOD_ID)
public class ScreenshotGalleryNeoForge {
    public static final String MOD_ID = "screenshotgallery";

    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotGalleryNeoForge.class);

    public ScreenshotGalleryNeoForge(ModContainer container, IEventBus modEventBus) {
        ScreenshotGalleryClient.init();
        LOGGER.info("Initializing Screenshot Gallery (NeoForge)");

        // Initialize config
        ScreenshotGalleryConfig.getInstance();

        // Register events if on client
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Registering the instance lets its @SubscribeEvent tick and screen handlers receive
            // game-bus events, while key mappings go through the mod bus because
            // RegisterKeyMappingsEvent is posted there.
            NeoForge.EVENT_BUS.register(this);

            // Mod event bus events
            modEventBus.addListener(this::registerKeyMappings);

            // Configuration Screen
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (mc, parent) -> net.evbelix.screenshotgallery.gui.ConfigScreenFactory.createConfigScreen(parent));
        }
    }

    private void registerKeyMappings(RegisterKeyMappingsEvent event) {
        LOGGER.debug("Registering Gallery Keybinding");
        event.register(GalleryKeyBinding.OPEN_GALLERY);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        // The loop drains every queued press in one tick. Presses made with no player or with a
        // screen already open are still consumed and simply dropped.
        while (GalleryKeyBinding.OPEN_GALLERY.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new GalleryScreen(null));
            }
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof PauseScreen pauseScreen) {
            LOGGER.debug("Injecting Gallery button into PauseScreen");
            // The button is built from the pause screen's current width and height, and Init.Post
            // fires again on each re-init, so a resize rebuilds it.
            event.addListener(GalleryButtonFactory.createPauseButton(pauseScreen.width, pauseScreen.height, pauseScreen));
        } else if (event.getScreen() instanceof TitleScreen titleScreen) {
            LOGGER.debug("Injecting Gallery button into TitleScreen");

            // The factory gets the screen and the event's add method, so it picks the placement
            // and adds the widget itself.
            GalleryButtonFactory.injectTitleScreenButton(titleScreen, event::addListener);
        }
    }

}
