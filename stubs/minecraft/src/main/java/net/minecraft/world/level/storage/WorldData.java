// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: a save's level data.
package net.minecraft.world.level.storage;

public record WorldData(String getLevelName) {
}
