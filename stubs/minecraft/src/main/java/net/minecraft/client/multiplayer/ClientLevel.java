// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the level the client shows.
package net.minecraft.client.multiplayer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, Holder<Biome> biome) {
        super(dimension, biome);
    }
}
