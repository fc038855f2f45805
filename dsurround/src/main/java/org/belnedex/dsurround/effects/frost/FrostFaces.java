package org.belnedex.dsurround.effects.frost;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The side faces of a block that can frost over, with the patch of each that stands exposed.
 */
public final class FrostFaces {

    /** How far past the block each side of an exposed patch continues over frosting neighbours. */
    static final float EDGE_REACH = 2.0F;

    /** Pushes a face off the surface it lies on, so it draws over it. */
    static final float LIFT = 0.006F;

    /** Smallest width or height of a box that gets a face. */
    static final double MIN_EXTENT = 0.1875;

    /** Tolerance when comparing box coordinates. */
    private static final double SAME = 0.0001;

    /**
     * Only horizontal sides are scanned, so tops and bottoms never get frost.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private FrostFaces() {
    }

    /**
     * Hands each exposed patch of the block's shape to the consumer. The sky and the temperature are sampled at the
     * cell in front of the face.
     */
    public static void facesOf(final IFrostWorld world, final BlockPos pos, final BlockState state, final Consumer<FrostFace> out) {
        final BlockGetter blocks = world.blocks();
        // The shape is fetched only once some side qualifies, and then reused for every side.
        List<AABB> boxes = null;

        for (final Direction side : SIDES) {
            final BlockPos front = pos.relative(side);

            // Only sides with open air in front that face outdoors get frost.
            if (!isOpen(world, front) || !isOutside(world, pos, side))
                continue;

            if (boxes == null) {
                boxes = state.getShape(blocks, pos).toAabbs();
                // A block with an empty shape yields no faces at all.
                if (boxes.isEmpty())
                    return;
            }

            // Light, sky and temperature are sampled once per side and shared by every box on that
            // side.
            final int light = world.packedLight(front);
            // Sky light 0 to 15 maps to 0 to 1, so 15 gives open sky.
            final float skyShare = world.skyLight(front) / 15F;
            final float temperature = world.temperature(front);

            for (final AABB box : boxes) {
                // Skip boxes too narrow or too short.
                if (extentAcross(box, side) < MIN_EXTENT || (box.maxY - box.minY) < MIN_EXTENT)
                    continue;

                final double plane = plane(box, side);

                // Skip faces hidden by another box of the same shape.
                if (isCovered(boxes, box, side, plane))
                    continue;

                out.accept(face(world, pos, side, box, plane, light, skyShare, temperature));
            }
        }
    }

    /**
     * A side faces outdoors if the cell in front sees the sky, or gets more sky light than the cell behind the block
     * when that one is open.
     */
    static boolean isOutside(final IFrostWorld world, final BlockPos pos, final Direction side) {
        final BlockPos front = pos.relative(side);
        if (world.seesSky(front))
            return true;
        final BlockPos back = pos.relative(side.getOpposite());
        // A solid cell behind counts as no light, so any sky light in front marks the side as
        // outdoors. With 10 in front and 12 open behind, the side faces inward.
        final int behind = isOpen(world, back) ? world.skyLight(back) : 0;
        return world.skyLight(front) > behind;
    }

    /**
     * Whether the cell is air, or holds no fluid and has no collision shape.
     */
    static boolean isOpen(final IFrostWorld world, final BlockPos pos) {
        final BlockGetter blocks = world.blocks();
        final BlockState state = blocks.getBlockState(pos);
        if (state.isAir())
            return true;
        // Fluid-filled cells are not open, even when they have no collision shape.
        return state.getFluidState().isEmpty() && state.getCollisionShape(blocks, pos).isEmpty();
    }

    private static FrostFace face(final IFrostWorld world, final BlockPos pos, final Direction side, final AABB box, final double plane, final int light, final float skyShare, final float temperature) {
        final Direction.Axis across = acrossAxis(side);
        final Direction lower = Direction.fromAxisAndDirection(across, Direction.AxisDirection.NEGATIVE);
        final Direction upper = lower.getOpposite();

        // Bounds of the box on the face in world coordinates; the edge bounds continue over frosting neighbours.
        final int base = across == Direction.Axis.X ? pos.getX() : pos.getZ();
        final float u0 = (float) (base + box.min(across));
        final float u1 = (float) (base + box.max(across));
        final float v0 = (float) (pos.getY() + box.minY);
        final float v1 = (float) (pos.getY() + box.maxY);

        final float edgeU0 = u0 - reach(world, pos, side, box, plane, lower);
        final float edgeU1 = u1 + reach(world, pos, side, box, plane, upper);
        final float edgeV0 = v0 - reach(world, pos, side, box, plane, Direction.DOWN);
        final float edgeV1 = v1 + reach(world, pos, side, box, plane, Direction.UP);

        final int planeBase = side.getAxis() == Direction.Axis.X ? pos.getX() : pos.getZ();
        // The face is moved outward by the lift. For example, an east face at local 1 on block x =
        // 10 lands at 11.006.
        final float depth = (float) (planeBase + plane) + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? LIFT : -LIFT);

        return new FrostFace(pos.getX(), pos.getY(), pos.getZ(), side, depth, u0, u1, v0, v1, edgeU0, edgeU1, edgeV0, edgeV1, light, skyShare, temperature);
    }

    /**
     * How far, up to {@link #EDGE_REACH}, the face continues over neighbouring frosting blocks in the given direction,
     * past the block's own edge.
     */
    static float reach(final IFrostWorld world, final BlockPos pos, final Direction side, final AABB box, final double plane, final Direction along) {
        // A patch that stops short of the block's edge does not extend in that direction.
        if (!reachesEdge(box, along))
            return 0;

        final BlockGetter blocks = world.blocks();
        final BlockPos.MutableBlockPos cursor = pos.mutable();
        AABB previous = box;
        float reach = 0;

        // A whole neighbour box is added at a time, so reach can overshoot. 1.5 plus a full block
        // gives 2.5, which is clamped to 2 on return.
        while (reach < EDGE_REACH) {
            cursor.move(along);
            final BlockState state = blocks.getBlockState(cursor);
            // Each neighbour must itself frost and have open air in front on the same side.
            if (!world.frosts(state) || !isOpen(world, cursor.relative(side)))
                break;

            // Stop where no box of the neighbour continues the face.
            final AABB next = meeting(state.getShape(blocks, cursor).toAabbs(), previous, side, plane, along);
            if (next == null)
                break;
            reach += (float) (next.max(along.getAxis()) - next.min(along.getAxis()));

            // Stop where the continuing box does not reach the block's far edge.
            if (!reachesEdge(next, along))
                break;
            previous = next;
        }

        return Math.min(reach, EDGE_REACH);
    }

    /**
     * The neighbour's box carrying the face on: in the same plane, touching the edge the face runs off, and overlapping
     * it on the other axis.
     */
    private static AABB meeting(final List<AABB> boxes, final AABB from, final Direction side, final double plane, final Direction along) {
        // Extending up or down checks overlap on the across axis, and extending sideways checks it
        // vertically.
        final Direction.Axis other = along.getAxis() == Direction.Axis.Y ? acrossAxis(side) : Direction.Axis.Y;
        for (final AABB box : boxes) {
            // The plane is a local box coordinate. This comparison works because the cursor only
            // moves perpendicular to the side's axis, which keeps that coordinate unchanged.
            if (Math.abs(plane(box, side) - plane) > SAME)
                continue;
            // The neighbour's box must start at the shared block edge.
            if (!reachesEdge(box, along.getOpposite()))
                continue;
            // Boxes that merely touch on the other axis do not continue the face. The first box
            // that matches is used.
            if (box.max(other) <= from.min(other) + SAME || box.min(other) >= from.max(other) - SAME)
                continue;
            return box;
        }
        return null;
    }

    private static boolean reachesEdge(final AABB box, final Direction way) {
        final Direction.Axis axis = way.getAxis();
        return way.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? box.max(axis) > 1 - SAME
                : box.min(axis) < SAME;
    }

    /**
     * Whether another box of the same shape stands against the face a step out from its middle.
     */
    private static boolean isCovered(final List<AABB> boxes, final AABB box, final Direction side, final double plane) {
        // Only a point 0.01 out from the face's middle is probed, so a face that is partly covered
        // still gets frost.
        final double step = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.01 : -0.01;
        final double x = side.getAxis() == Direction.Axis.X ? plane + step : (box.minX + box.maxX) / 2;
        final double y = (box.minY + box.maxY) / 2;
        final double z = side.getAxis() == Direction.Axis.Z ? plane + step : (box.minZ + box.maxZ) / 2;
        for (final AABB other : boxes) {
            if (other != box && other.contains(x, y, z))
                return true;
        }
        return false;
    }

    private static double plane(final AABB box, final Direction side) {
        // A local coordinate, 0 to 1 within the block.
        return side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.max(side.getAxis()) : box.min(side.getAxis());
    }

    private static double extentAcross(final AABB box, final Direction side) {
        final Direction.Axis axis = acrossAxis(side);
        return box.max(axis) - box.min(axis);
    }

    static Direction.Axis acrossAxis(final Direction side) {
        // X runs across a north or south face, Z across an east or west
        return side.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }
}
