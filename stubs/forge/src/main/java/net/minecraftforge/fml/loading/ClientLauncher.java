// Stand-in for the Forge client launcher: reads mods.toml, constructs each @Mod class, posts the mod-bus events
// (RegisterKeyMappingsEvent, FMLClientSetupEvent) and the game events (ticks, screen init), and opens the window.
// Start it with the stand-in Mixin agent (stub-launch jar) as -javaagent so the MixinConfigs of the mod jar apply.
package net.minecraftforge.fml.loading;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import standin.launch.GameWindow;
import standin.launch.ModScanner;

public class ClientLauncher {
    public static void main(String[] args) throws Exception {
        GameWindow.run(boot(new File(System.getProperty("game.dir", "run-dir/forge"))));
    }

    /** Starts the game with the mods as Forge does, up to the title screen; the caller's thread is the game thread. */
    public static Minecraft boot(File gameDir) throws Exception {
        FMLPaths.setup(gameDir.toPath());
        FMLEnvironment.dist = Dist.CLIENT;
        List<URL> files = Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"));
        Set<String> ids = new HashSet<>(Set.of("minecraft", "forge"));
        for (URL url : files) ids.addAll(ModScanner.modIds(url));
        ModList.setup(ids);

        Minecraft mc = GameWindow.createGame(gameDir);
        for (URL url : files) {
            for (String id : ModScanner.modIds(url)) {
                Class.forName(ModScanner.findModClass(url, "Lnet/minecraftforge/fml/common/Mod;", id)).getConstructor().newInstance();
            }
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new FMLClientSetupEvent());
        Minecraft.START_TICK.add(c -> MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START)));
        Minecraft.END_TICK.add(c -> MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)));
        Screen.AFTER_INIT.add((screen, add) -> MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen, add)));
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class);
        if (factory != null) mc.modListScreen = parent -> factory.screenFunction().apply(mc, parent);
        mc.setScreen(new TitleScreen());
        return mc;
    }
}
