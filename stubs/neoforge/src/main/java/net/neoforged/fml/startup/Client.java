// Stand-in for the NeoForge client launcher: reads neoforge.mods.toml, constructs each @Mod class with its container
// and mod bus, posts the mod-bus and game events the mod listens to, and opens the window.
// Start it with the stand-in Mixin agent (stub-launch jar) as -javaagent so the mixin configs apply.
package net.neoforged.fml.startup;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import standin.launch.GameWindow;
import standin.launch.ModScanner;

public class Client {
    public static void main(String[] args) throws Exception {
        GameWindow.run(boot(new File(System.getProperty("game.dir", "run-dir/neoforge"))));
    }

    /** Starts the game with the mods as NeoForge does, up to the title screen; the caller's thread is the game thread. */
    public static Minecraft boot(File gameDir) throws Exception {
        FMLPaths.setup(gameDir.toPath());
        FMLEnvironment.dist = Dist.CLIENT;
        List<URL> files = Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml"));
        Set<String> ids = new HashSet<>(Set.of("minecraft", "neoforge"));
        for (URL url : files) ids.addAll(ModScanner.modIds(url));
        ModList.setup(ids);

        Minecraft mc = GameWindow.createGame(gameDir);
        IEventBus modBus = BusBuilder.builder().build();
        List<ModContainer> containers = new ArrayList<>();
        for (URL url : files) {
            for (String id : ModScanner.modIds(url)) {
                ModContainer container = new ModContainer();
                construct(Class.forName(ModScanner.findModClass(url, "Lnet/neoforged/fml/common/Mod;", id)), container, modBus);
                containers.add(container);
            }
        }
        modBus.post(new RegisterKeyMappingsEvent());
        Minecraft.START_TICK.add(c -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre()));
        Minecraft.END_TICK.add(c -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
        Screen.AFTER_INIT.add((screen, add) -> NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen, add)));
        for (ModContainer container : containers) {
            IConfigScreenFactory factory = container.getExtensionPoint(IConfigScreenFactory.class);
            if (factory != null) mc.modListScreen = parent -> factory.createScreen(mc, parent);
        }
        mc.setScreen(new TitleScreen());
        return mc;
    }

    /** Calls the mod's constructor, handing each parameter the container, the mod bus or the side by its type. */
    private static void construct(Class<?> modClass, ModContainer container, IEventBus modBus) throws Exception {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == ModContainer.class ? container : types[i] == IEventBus.class ? modBus : FMLEnvironment.dist;
        }
        constructor.newInstance(args);
    }
}
