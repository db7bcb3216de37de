// Stand-in for Forge's net.minecraftforge.eventbus.api.Event: a Forge event, carried by the real NeoForge bus underneath.
package net.minecraftforge.eventbus.api;

public abstract class Event extends net.neoforged.bus.api.Event {
}
