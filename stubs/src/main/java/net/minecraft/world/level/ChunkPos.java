// Stand-in for Minecraft (not its code): the position of a 16x16 column of the world.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(final int x, final int z) {
        this.x = x;
        this.z = z;
    }
}
