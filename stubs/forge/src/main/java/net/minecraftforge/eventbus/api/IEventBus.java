// Stand-in for Forge's IEventBus: listeners and @SubscribeEvent handlers, handed on to the real NeoForge bus.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.neoforged.bus.api.BusBuilder;

public interface IEventBus {
    static IEventBus create() {
        net.neoforged.bus.api.IEventBus bus = BusBuilder.builder().build();
        return new IEventBus() {
            @Override
            public <T extends Event> void addListener(Consumer<T> listener) {
                bus.addListener(listener);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void register(Object target) {
                for (Method m : target.getClass().getMethods()) {
                    if (!m.isAnnotationPresent(SubscribeEvent.class) || m.getParameterCount() != 1) continue;
                    Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
                    bus.addListener(type, event -> {
                        try {
                            m.invoke(target, event);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException("Event handler " + m + " failed", e);
                        }
                    });
                }
            }

            @Override
            public boolean post(Event event) {
                bus.post(event);
                // This stub always reports the event as not canceled, unlike Forge, whose post
                // returns true when a cancelable event was canceled.
                return false;
            }
        };
    }

    <T extends Event> void addListener(Consumer<T> listener);

    void register(Object target);

    boolean post(Event event);
}
