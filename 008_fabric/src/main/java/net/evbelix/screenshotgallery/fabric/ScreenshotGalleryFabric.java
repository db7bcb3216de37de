package net.evbelix.screenshotgallery.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.evbelix.screenshotgallery.config.ScreenshotGalleryConfig;
import net.evbelix.screenshotgallery.fabric.compat.fancymenu.FancyMenuCompat;
import net.evbelix.screenshotgallery.gui.ConfigScreenFactory;
import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.evbelix.screenshotgallery.mixin.ScreenAccessor;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point du mod Screenshot Gallery pour Fabric.
 *
 * Rôle :
 * - Implémente ClientModInitializer pour l'initialisation côté client
 * - Enregistre les événements d'écran
 * - Intègre FancyMenuCompat si FancyMenu est détecté
 */
public class ScreenshotGalleryFabric implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenshotGalleryFabric.class);

    /** Indique si FancyMenu est chargé et actif. */
    private static boolean fancyMenuLoaded = false;

    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing Screenshot Gallery (Fabric 26.1)");

        // S'assurer que la config est chargée (singleton)
        ScreenshotGalleryConfig.getInstance();

        // Détecter FancyMenu
        fancyMenuLoaded = FabricLoader.getInstance().isModLoaded("fancymenu");
        // When compat init throws, only the flag is reset; the button callback below is still
        // registered.
        if (fancyMenuLoaded) {
            LOGGER.info("FancyMenu detected — activating compatibility layer");
            try {
                FancyMenuCompat.init();
            } catch (Throwable t) {
                // Ne jamais laisser une erreur de compat empêcher le mod de charger
                LOGGER.warn("Failed to initialize FancyMenu compat (this is non-fatal)", t);
                fancyMenuLoaded = false;
            }

            // Enregistrer le bouton via ScreenEvents
            registerScreenEventButton();
        }
    }

    // ── ScreenEvents.AFTER_INIT — bouton Gallery sur le PauseScreen ────────────────

    /**
     * Enregistre un callback sur ScreenEvents.AFTER_INIT pour ajouter le bouton Gallery
     * directement sur le PauseScreen quand FancyMenu est présent.
     *
     * Le bouton est ajouté via ScreenAccessor.
     */
    private void registerScreenEventButton() {
        // Runs after every screen init, so the type check below is what limits the button to one
        // screen class.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // N'injecter le bouton que sur le PauseScreen
            if (!(screen instanceof class_433)) return;

            // This cast works only on screens that implement ScreenAccessor.
            ScreenAccessor accessor = (ScreenAccessor) screen;

            // Fixed values, independent of scaledWidth and scaledHeight. This is the same button
            // that FancyMenuCompat.addGalleryButtonToScreen builds, so keep the two in step.
            class_4185 galleryButton = class_4185.method_46430(
                    class_2561.method_43470("Gallery"),
                    button -> client.method_1507(new GalleryScreen(screen))
            ).method_46434(10, 10, 70, 20).method_46431();

            accessor.invokeAddRenderableWidget(galleryButton);
            LOGGER.debug("Gallery button added to PauseScreen via ScreenEvents (FancyMenu compat)");
        });
    }

    // ── Accessors statiques ──────────────────────────────────────────────────────

    /** Retourne true si FancyMenu est chargé. */
    public static boolean isFancyMenuLoaded() {
        // False until onInitializeClient has run, and also false when FancyMenu is absent or
        // compat init threw.
        return fancyMenuLoaded;
    }

    /**
     * Crée l'écran de configuration du mod.
     * Délégué au ConfigScreenFactory.
     */
    public static class_437 createConfigScreen(class_437 parent) {
        // Callers get whatever ConfigScreenFactory returns for this parent.
        return ConfigScreenFactory.createConfigScreen(parent);
    }

}
