package org.belnedex.dsurround.runtime.weather;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.lib.di.ContainerManager;

/**
 * How exposed a position is to the weather: 1 out in the open, 0 fully sheltered.
 *
 * <p>It asks two things:
 * 1. <b>Sky light</b>, so caves and sealed rooms read as sheltered.
 * 2. <b>Whether there is a roof</b> overhead, and if so, how close an opening to the sky lies beside it.
 */
public final class Shelter {

    /**
     * Sky light at or below this reads as fully sheltered; exposure rises over {@link #SKY_LIGHT_RANGE} levels above
     * it.
     */
    static final int MIN_SKY_LIGHT = 8;
    /**
     * Sky light 8 or less gives 0, 11 gives 3/7 ≈ 0.43, and 15 gives 1.
     */
    static final float SKY_LIGHT_RANGE = 7.0f;

    /**
     * A column whose top lies more than this far above the position counts as covered without scanning it.
     */
    static final int MAX_COVER_DEPTH = 32;

    /**
     * The exposure an opening right beside a roofed position gives, divided by its distance.
     */
    static final float ROOF_SHARE = 0.5f;

    /**
     * How far sideways an opening is looked for.
     */
    static final int ROOF_REACH = 2;

    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private static final LevelColumns LEVEL_COLUMNS = new LevelColumns();

    /**
     * This one mutable position is shared by isRoofed and sideways, so calls must not overlap.
     * isRoof receives it directly and must not keep it.
     */
    private static final BlockPos.MutableBlockPos SCRATCH = new BlockPos.MutableBlockPos();

    private Shelter() {

    }

    /**
     * The exposure at {@code pos} {@code [0, 1]}.
     */
    public static float exposure(final Level level, final BlockPos pos) {
        final var open = exposure(level.getBrightness(LightLayer.SKY, pos));
        if (open == 0.0f)
            // Not enough sky light to be outside; no need to look for a roof.
            return 0.0f;
        // The shared column reader is pointed at this level only for this call. The finally block
        // drops the reference even if the scan throws.
        LEVEL_COLUMNS.level = level;
        try {
            return open * roofShare(LEVEL_COLUMNS, pos);
        } finally {
            LEVEL_COLUMNS.level = null;
        }
    }

    static float exposure(final int skyLight) {
        return Mth.clamp((skyLight - MIN_SKY_LIGHT) / SKY_LIGHT_RANGE, 0.0f, 1.0f);
    }

    /**
     * Full exposure with no roof overhead; under a roof, whatever reaches in from an opening beside it.
     */
    static float roofShare(final Columns columns, final BlockPos pos) {
        return isRoofed(columns, pos) ? sideways(columns, pos) : 1.0f;
    }

    /**
     * Whether a roof lies between the position and the top of its column, scanning down from the top. A column deeper
     * than {@link #MAX_COVER_DEPTH} counts as roofed.
     */
    private static boolean isRoofed(final Columns columns, final BlockPos pos) {
        final var top = columns.top(pos.getX(), pos.getZ());
        // The heightmap gives one above the highest motion-blocking block, so top - 1 is that
        // block. With top 100 and y 60, the depth is 39 > 32, so the position counts as roofed
        // unscanned.
        if (top - 1 - pos.getY() > MAX_COVER_DEPTH)
            // Too deep to scan; treat as covered.
            return true;

        // The scan excludes the position itself. If top - 1 is at or below it, the loop never runs
        // and there is no roof.
        for (int y = top - 1; y > pos.getY(); y--) {
            SCRATCH.set(pos.getX(), y, pos.getZ());
            // Motion-blocking blocks that are not roofs, such as leaves or fences, do not stop the
            // scan. The blocks below them are still checked.
            if (columns.isRoof(SCRATCH, columns.state(SCRATCH)))
                return true;
        }

        return false;
    }

    /**
     * The best exposure from an opening to the sky within {@link #ROOF_REACH} blocks in each horizontal direction,
     * {@link #ROOF_SHARE} divided by its distance. A block that blocks motion ends the search in that direction.
     */
    private static float sideways(final Columns columns, final BlockPos pos) {
        var share = 0.0f;

        for (var side : SIDES) {
            for (int reach = 1; reach <= ROOF_REACH; reach++) {
                SCRATCH.setWithOffset(pos, side.getStepX() * reach, 0, side.getStepZ() * reach);
                // Only the block at the position's own height is tested, not the blocks above it.
                if (columns.state(SCRATCH).blocksMotion())
                    // A wall interrupts the sightline. Nothing reaches further in.
                    break;

                // Open sky above this column.
                if (SCRATCH.getY() >= columns.top(SCRATCH.getX(), SCRATCH.getZ()) - 1) {
                    // Reach 1 gives 0.5 and reach 2 gives 0.25. The best of the four sides is
                    // kept. If no side has an opening the result is 0, fully sheltered.
                    share = Math.max(share, ROOF_SHARE / reach);
                    break;
                }
            }
        }

        return share;
    }

    /**
     * The world as the shelter checks read it.
     */
    interface Columns {
        int top(int x, int z);

        BlockState state(BlockPos pos);

        boolean isRoof(BlockPos pos, BlockState state);
    }

    /**
     * Resolves the tag library on first use.
     */
    private static final class TagLibraryHolder {
        static final ITagLibrary INSTANCE = ContainerManager.resolve(ITagLibrary.class);
    }

    private static final class LevelColumns implements Columns {
        private Level level;

        @Override
        public int top(final int x, final int z) {
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        }

        @Override
        public BlockState state(final BlockPos pos) {
            return level.getBlockState(pos);
        }

        @Override
        public boolean isRoof(final BlockPos pos, final BlockState state) {
            return Roofs.isRoof(level, pos, state, TagLibraryHolder.INSTANCE);
        }
    }
}
