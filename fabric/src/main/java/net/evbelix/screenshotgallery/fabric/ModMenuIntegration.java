/*
 * Supplies ModMenu with the shared config screen builder.
 */
package net.evbelix.screenshotgallery.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Fully qualified because the imported ModMenu ConfigScreenFactory has the same simple
        // name.
        return net.evbelix.screenshotgallery.gui.ConfigScreenFactory::createConfigScreen;
    }
}
