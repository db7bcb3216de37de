// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension filled with one biome.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class Level {
    private static final ResourceLocation DIMENSION = ResourceLocation.withDefaultNamespace("dimension");

    private final ResourceKey<Level> dimension;
    private final Holder<Biome> biome;

    public Level(ResourceKey<Level> dimension, Holder<Biome> biome) {
        this.dimension = dimension;
        this.biome = biome;
    }

    public static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * This ignores pos and returns the one biome, whereas Minecraft looks up the biome at that
     * position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
}
