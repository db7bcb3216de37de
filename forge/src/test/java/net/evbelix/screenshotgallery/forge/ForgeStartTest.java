package net.evbelix.screenshotgallery.forge;

import java.io.File;

import net.evbelix.screenshotgallery.LoaderStartTest;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.ClientLauncher;

/** The loader jobs on the game started by the Forge launcher stand-in, the mixin config named in the jar manifest. */
class ForgeStartTest extends LoaderStartTest {
    /**
     * Gives the game folder to the Forge launcher and returns the game it starts for the shared
     * checks.
     */
    @Override
    protected Minecraft boot(File gameDir) throws Exception {
        return ClientLauncher.boot(gameDir);
    }
}
