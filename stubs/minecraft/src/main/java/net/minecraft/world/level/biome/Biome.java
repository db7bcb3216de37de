// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome with the colour the stand-in paints its ground.
package net.minecraft.world.level.biome;

public record Biome(int groundColor) {
}
