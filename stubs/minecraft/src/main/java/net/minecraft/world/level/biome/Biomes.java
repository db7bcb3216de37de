// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: biome keys by name.
package net.minecraft.world.level.biome;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private static final ResourceLocation REGISTRY = ResourceLocation.withDefaultNamespace("worldgen/biome");

    /**
     * Minecraft's Biomes has only constant keys and no lookup by name.
     */
    public static ResourceKey<Biome> key(String name) {
        ResourceLocation id = name.contains(":")
                ? ResourceLocation.fromNamespaceAndPath(name.substring(0, name.indexOf(':')), name.substring(name.indexOf(':') + 1))
                : ResourceLocation.withDefaultNamespace(name);
        return ResourceKey.create(REGISTRY, id);
    }

    private Biomes() {
    }
}
