package org.belnedex.dsurround.lib.scanner;

import net.minecraft.core.BlockPos;

/**
 * A sphere of block positions around a center.
 */
public record ScanSphere(int x, int y, int z, int radius) {

    public static ScanSphere around(final BlockPos center, final int radius) {
        return new ScanSphere(center.getX(), center.getY(), center.getZ(), radius);
    }

    public boolean contains(final BlockPos pos) {
        return this.contains(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Whether the position is within the radius of the center, compared exactly in integers.
     */
    public boolean contains(final int px, final int py, final int pz) {
        // The squares are taken in long so they cannot overflow int.
        final long dx = px - this.x;
        final long dy = py - this.y;
        final long dz = pz - this.z;
        // The boundary is inclusive: radius 2 contains (2, 0, 0).
        return dx * dx + dy * dy + dz * dz <= (long) this.radius * this.radius;
    }

    /**
     * The half width along X of the sphere's row at {@code (rowY, rowZ)}, or {@code -1} when the row misses the
     * sphere.
     */
    public int halfWidth(final int rowY, final int rowZ) {
        final long dy = rowY - this.y;
        final long dz = rowZ - this.z;
        final var rest = (long) this.radius * this.radius - dy * dy - dz * dz;
        // The result is the floor of the root. For example, radius 5 with dy 3 and dz 0 leaves 16,
        // so w is 4 and the row spans x - 4..x + 4.
        return rest < 0 ? -1 : (int) Math.sqrt(rest);
    }

    public boolean overlaps(final ScanSphere other) {
        final long dx = other.x - this.x;
        final long dy = other.y - this.y;
        final long dz = other.z - this.z;
        final var reach = (long) this.radius + other.radius;
        // Spheres that only touch, with distance equal to the sum of radii, count as overlapping.
        return dx * dx + dy * dy + dz * dz <= reach * reach;
    }

    /**
     * The number of block positions in a sphere of the given radius, counted row by row.
     */
    public static long volumeOf(final int radius) {
        final var sphere = new ScanSphere(0, 0, 0, radius);
        var count = 0L;
        for (var y = -radius; y <= radius; y++) {
            for (var z = -radius; z <= radius; z++) {
                final var w = sphere.halfWidth(y, z);
                if (w >= 0) {
                    count += 2L * w + 1;
                }
            }
        }
        return count;
    }
}
