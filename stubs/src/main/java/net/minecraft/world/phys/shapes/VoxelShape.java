// Stand-in for Minecraft (not its code): a block's shape, as a union of boxes in block space.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(final List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return this.boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return this.boxes;
    }

    /// The box around all the shape's boxes.
    public AABB bounds() {
        if (isEmpty())
            throw new UnsupportedOperationException("No bounds for empty shape.");
        double x1 = 1, y1 = 1, z1 = 1, x2 = 0, y2 = 0, z2 = 0;
        for (final AABB b : this.boxes) {
            x1 = Math.min(x1, b.minX);
            y1 = Math.min(y1, b.minY);
            z1 = Math.min(z1, b.minZ);
            x2 = Math.max(x2, b.maxX);
            y2 = Math.max(y2, b.maxY);
            z2 = Math.max(z2, b.maxZ);
        }
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    public double min(final Direction.Axis axis) {
        return isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(final Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    /// The highest extent along `axis` of the boxes that cover the point (`primary`,
    /// `secondary`) on the other two axes, taken as the game does: the axis after `axis`
    /// in the cycle x, y, z first, the one before it second (for y: z, then x).
    public double max(final Direction.Axis axis, final double primary, final double secondary) {
        double max = Double.NEGATIVE_INFINITY;
        for (final AABB b : this.boxes) {
            // Both box edges count as covering here; Minecraft puts a point on an edge in the cell
            // starting there.
            final boolean covers = switch (axis) {
                case X -> primary >= b.minY && primary <= b.maxY && secondary >= b.minZ && secondary <= b.maxZ;
                case Y -> primary >= b.minZ && primary <= b.maxZ && secondary >= b.minX && secondary <= b.maxX;
                case Z -> primary >= b.minX && primary <= b.maxX && secondary >= b.minY && secondary <= b.maxY;
            };
            if (covers)
                max = Math.max(max, b.max(axis));
        }
        return max;
    }
}
