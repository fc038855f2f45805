package org.belnedex.dsurround.effects.frost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The world queries the frost faces need.
 */
public interface IFrostWorld {

    /** The blocks. */
    BlockGetter blocks();

    /** The packed block and sky light at the given position. */
    int packedLight(BlockPos pos);

    /** The sky light at the given position, 0 to 15. */
    int skyLight(BlockPos pos);

    /** The temperature at the given position. */
    float temperature(BlockPos pos);

    /** Whether the given position sees the sky. */
    boolean seesSky(BlockPos pos);

    /** Whether frost grows on the block. */
    boolean frosts(BlockState state);
}
