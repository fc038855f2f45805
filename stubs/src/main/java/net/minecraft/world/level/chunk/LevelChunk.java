// Stand-in for Minecraft (not its code): a 16x16 column of the world, read through its level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk {
    private final Level level;

    public LevelChunk(final Level level) {
        this.level = level;
    }

    public BlockState getBlockState(final BlockPos pos) {
        return this.level.getBlockState(pos);
    }

    public FluidState getFluidState(final BlockPos pos) {
        return this.level.getFluidState(pos);
    }
}
