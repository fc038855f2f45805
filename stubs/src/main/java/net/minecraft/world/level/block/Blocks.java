// Stand-in for Minecraft (not its code): the blocks a world is built of.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(true);
    public static final Block STONE = new Block(false);

    private Blocks() {
    }
}
