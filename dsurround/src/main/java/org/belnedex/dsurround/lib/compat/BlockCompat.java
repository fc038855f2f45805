package org.belnedex.dsurround.lib.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/// Block questions whose answer differs between game versions.
public final class BlockCompat {

    private BlockCompat() {
    }

    /// Whether the block's underside is a full, solid face.
    public static boolean isCeilingSolid(final BlockGetter level, final BlockPos pos, final BlockState state) {
        // Checks the DOWN face of the block at pos itself, not a face of a neighbour.
        return state.isFaceSturdy(level, pos, Direction.DOWN);
    }
}
