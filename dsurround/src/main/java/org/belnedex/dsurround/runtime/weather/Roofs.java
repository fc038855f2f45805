package org.belnedex.dsurround.runtime.weather;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.lib.compat.BlockCompat;

/**
 * What counts as a roof, when something needs to know whether the ground below a block is covered.
 */
public final class Roofs {

    /**
     * The smallest horizontal collision footprint, in square blocks, that counts as a roof.
     */
    static final double MIN_FOOTPRINT = 0.5;

    /**
     * Blocks that never count as roofs, even with a solid ceiling face.
     */
    private static final List<TagKey<Block>> NOT_ROOFS = List.of(BlockTags.LEAVES, BlockTags.FENCE_GATES, BlockTags.FENCES, BlockTags.WALLS);

    private Roofs() {

    }

    /**
     * Whether this block covers the ground below it: a solid ceiling face, a collision footprint of at least
     * {@link #MIN_FOOTPRINT}, and not in any of the {@link #NOT_ROOFS} tags.
     */
    public static boolean isRoof(final BlockGetter level, final BlockPos pos, final BlockState state, final ITagLibrary tags) {
        if (!BlockCompat.isCeilingSolid(level, pos, state))
            return false;

        final AABB footprint = state.getCollisionShape(level, pos).bounds();
        // The collision bounds give the area. A bottom slab gives 1 × 1 = 1 and counts. A 0.5 ×
        // 0.5 post gives 0.25 and does not.
        if (footprint.getXsize() * footprint.getZsize() < MIN_FOOTPRINT)
            return false;

        // The tag lookups come last and run only for blocks that already pass both shape checks.
        return NOT_ROOFS.stream().noneMatch(tag -> tags.is(tag, state));
    }
}
