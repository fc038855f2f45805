// Stand-in for Minecraft (not its code): something that answers which block is where.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /// Traces from the context's start to its end through the blocks on the way, block by
    /// block, against their collision boxes and fluids; the nearest face hit, or a miss.
    default BlockHitResult clip(final ClipContext context) {
        final Vec3 from = context.getFrom();
        final Vec3 to = context.getTo();
        final double[] delta = { to.x - from.x, to.y - from.y, to.z - from.z };
        final int[] at = { Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z) };
        final int[] end = { Mth.floor(to.x), Mth.floor(to.y), Mth.floor(to.z) };
        final double[] start = { from.x, from.y, from.z };
        final double[] next = new double[3];
        final double[] step = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = delta[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / delta[a]);
            next[a] = delta[a] == 0 ? Double.POSITIVE_INFINITY
                    : (delta[a] > 0 ? at[a] + 1 - start[a] : start[a] - at[a]) * step[a];
        }
        for (int blocks = Math.abs(end[0] - at[0]) + Math.abs(end[1] - at[1]) + Math.abs(end[2] - at[2]); blocks >= 0; blocks--) {
            final BlockHitResult hit = clipBlock(new BlockPos(at[0], at[1], at[2]), from, delta);
            if (hit != null)
                return hit;
            final int a = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            at[a] += delta[a] > 0 ? 1 : -1;
            next[a] += step[a];
        }
        // The miss here always faces up; the game gives the direction nearest the reverse of the
        // ray.
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(final BlockPos pos, final Vec3 from, final double[] delta) {
        final BlockState state = getBlockState(pos);
        final FluidState fluid = getFluidState(pos);
        final List<AABB> boxes = new ArrayList<>(state.getCollisionShape(this, pos).toAabbs());
        if (!fluid.isEmpty())
            boxes.add(new AABB(0, 0, 0, 1, fluid.getHeight(this, pos), 1));
        BlockHitResult nearest = null;
        double nearestT = Double.POSITIVE_INFINITY;
        for (final AABB box : boxes) {
            final AABB b = box.move(pos.getX(), pos.getY(), pos.getZ());
            double enter = 0;
            double exit = 1;
            Direction face = null;
            for (final Direction.Axis axis : Direction.Axis.values()) {
                final double o = axis.choose(from.x, from.y, from.z);
                final double d = delta[axis.ordinal()];
                if (d == 0) {
                    if (o < b.min(axis) || o > b.max(axis))
                        exit = -1;
                    continue;
                }
                final double t1 = (b.min(axis) - o) / d;
                final double t2 = (b.max(axis) - o) / d;
                if (Math.min(t1, t2) > enter) {
                    enter = Math.min(t1, t2);
                    face = Direction.fromAxisAndDirection(axis, d > 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
                }
                exit = Math.min(exit, Math.max(t1, t2));
            }
            if (enter <= exit && enter < nearestT) {
                nearestT = enter;
                final Vec3 location = from.add(delta[0] * enter, delta[1] * enter, delta[2] * enter);
                nearest = new BlockHitResult(location, face == null ? Direction.UP : face, pos, face == null);
            }
        }
        return nearest;
    }
}
