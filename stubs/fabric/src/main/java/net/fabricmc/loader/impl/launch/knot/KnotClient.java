// Stand-in for Fabric Loader's client launcher: finds the mods, runs their preLaunch entrypoints, creates the game,
// wires Fabric API's events and Mod Menu into it, runs the client entrypoints and opens the window.
// Start it with the stand-in Mixin agent (stub-launch jar) as -javaagent so the mods' mixins apply.
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.io.IOException;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import standin.launch.GameWindow;

public class KnotClient {
    public static void main(String[] args) throws IOException {
        GameWindow.run(boot(new File(System.getProperty("game.dir", "run-dir/fabric"))));
    }

    /** Starts the game with the mods as Fabric does, up to the title screen; the caller's thread is the game thread. */
    public static Minecraft boot(File gameDir) throws IOException {
        FabricLoader loader = FabricLoader.init(gameDir.toPath());
        for (PreLaunchEntrypoint e : loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class)) e.onPreLaunch();
        Minecraft mc = GameWindow.createGame(gameDir);
        Screen.AFTER_INIT.add((s, add) -> ScreenEvents.AFTER_INIT.invoker().afterInit(mc, s, s.width, s.height));
        Minecraft.END_TICK.add(c -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(c));
        for (ClientModInitializer e : loader.getEntrypoints("client", ClientModInitializer.class)) e.onInitializeClient();
        for (ModMenuApi api : loader.getEntrypoints("modmenu", ModMenuApi.class)) {
            ConfigScreenFactory<?> factory = api.getModConfigScreenFactory();
            if (factory != null) mc.modListScreen = factory::create;
        }
        mc.setScreen(new TitleScreen());
        return mc;
    }
}
