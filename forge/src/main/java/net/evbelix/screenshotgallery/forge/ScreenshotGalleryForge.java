/*
 * Forge entry point that hooks the gallery into the game client. The constructor runs shared init
 * and creates the config instance. On the client only, it subscribes this object's annotated
 * handlers to the game event bus and its two private setup methods to the mod event bus. The setup
 * methods register the config screen and the open-gallery key mapping. The game-bus handlers open
 * the gallery on a key press and add gallery buttons to the pause and title screens.
 */
package net.evbelix.screenshotgallery.forge;

import net.evbelix.screenshotgallery.GalleryKeyBinding;
import net.evbelix.screenshotgallery.ScreenshotGalleryClient;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.gui.ConfigScreenFactory;
import net.evbelix.screenshotgallery.gui.GalleryButtonFactory;
import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("screenshotgallery")
public class ScreenshotGalleryForge {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotGalleryForge.class);

    public static final String MOD_ID = "screenshotgallery";

    public ScreenshotGalleryForge() {
        ScreenshotGalleryClient.init();
        LOGGER.info("Initializing Screenshot Gallery (Forge 1.20.1)");
        // Called only so the config instance exists at construction; the returned value is
        // discarded.
        ScreenshotGalleryConfig.getInstance();

        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Every handler works with client screens, so none are registered on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Subscribes the public @SubscribeEvent methods to the game bus; the private setup
            // methods go to the mod bus below instead.
            MinecraftForge.EVENT_BUS.register(this);

            modEventBus.addListener(this::clientSetup);
            modEventBus.addListener(this::registerKeyMappings);
        }
    }

    private void clientSetup(final FMLClientSetupEvent event) {
        // Lets the mod list's config button build this mod's config screen; the given parent is
        // passed on and the client argument is ignored.
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (mc, parent) -> ConfigScreenFactory.createConfigScreen(parent)
                )
        );
    }

    private void registerKeyMappings(RegisterKeyMappingsEvent event) {
        LOGGER.debug("Registering Gallery Keybinding");
        event.register(GalleryKeyBinding.OPEN_GALLERY);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases, so filtering to one phase handles each
        // tick once.
        if (event.phase == TickEvent.Phase.END) {
            // Drains every queued press. After the first press opens the gallery, mc.screen is no
            // longer null, so extra presses in the same tick do not stack screens. Presses made
            // while any screen is open are ignored.
            while (GalleryKeyBinding.OPEN_GALLERY.consumeClick()) {
                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.screen == null) {
                    // A null parent means closing the gallery returns straight to gameplay.
                    mc.setScreen(new GalleryScreen(null));
                }
            }
        }
    }

    @SubscribeEvent
    public void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof PauseScreen pauseScreen) {
            LOGGER.debug("Injecting Gallery button into PauseScreen");
            // Post init runs after the screen built its own widgets, so the button is added
            // alongside them.
            event.addListener(GalleryButtonFactory.createPauseButton(
                    pauseScreen.width, pauseScreen.height, pauseScreen
            ));
        } else if (event.getScreen() instanceof TitleScreen titleScreen) {
            LOGGER.debug("Injecting Gallery button into TitleScreen");
            GalleryButtonFactory.injectTitleScreenButton(titleScreen, event::addListener);
        }
    }
}
