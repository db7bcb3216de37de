// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player's position and rotation.
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LocalPlayer {
    private final Level level;
    private double x, y, z;
    private float yRot, xRot;

    public LocalPlayer(Level level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
    }

    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    /**
     * In this stub only the three coordinates are stored; Minecraft's Entity.setPos also moves the
     * bounding box and the cached block position.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
}
