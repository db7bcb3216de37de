package net.evbelix.screenshotgallery.neoforge;

import java.io.File;

import net.evbelix.screenshotgallery.LoaderStartTest;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.startup.Client;

/** The loader jobs on the game started by the NeoForge launcher stand-in, over the real NeoForge event bus. */
class NeoForgeStartTest extends LoaderStartTest {
    /**
     * Same as the Forge test, but the game is started through NeoForge's Client launcher.
     */
    @Override
    protected Minecraft boot(File gameDir) throws Exception {
        return Client.boot(gameDir);
    }
}
