// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the singleplayer server's world data.
package net.minecraft.client.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final WorldData worldData;
    private final ServerLevel overworld;

    /**
     * Unlike the real server, this one is built from only a level name and a seed.
     */
    public IntegratedServer(String levelName, long seed) {
        this.worldData = new WorldData(levelName);
        this.overworld = new ServerLevel(seed);
    }

    public WorldData getWorldData() { return worldData; }
    public ServerLevel overworld() { return overworld; }
}
