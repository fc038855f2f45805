// Stand-in for Minecraft (not its code): a kind of block, with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(final boolean air) {
        this.defaultState = new BlockState(air);
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }
}
