// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server-side level with its seed.
package net.minecraft.server.level;

public record ServerLevel(long getSeed) {
}
