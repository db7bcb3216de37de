// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: some vanilla biome keys.
package net.minecraft.world.level.biome;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private static final ResourceLocation REGISTRY = ResourceLocation.withDefaultNamespace("worldgen/biome");

    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> THE_END = key("the_end");

    public static ResourceKey<Biome> key(String name) {
        ResourceLocation id = name.contains(":")
                ? ResourceLocation.fromNamespaceAndPath(name.substring(0, name.indexOf(':')), name.substring(name.indexOf(':') + 1))
                : ResourceLocation.withDefaultNamespace(name);
        return ResourceKey.create(REGISTRY, id);
    }

    private Biomes() {
    }
}
