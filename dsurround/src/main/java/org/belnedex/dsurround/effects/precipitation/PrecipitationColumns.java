package org.belnedex.dsurround.effects.precipitation;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * A per-column cache for the precipitation effects. For each horizontal position in a disc around the camera
 * it records the ground height, the light, the kind of precipitation, the share of rain that falls as snow
 * and, for dust columns, the dust's color. Readers look these up by index instead of querying the world for
 * every particle.
 * <p>
 * A full requery runs when the camera moves to another column or the cache was invalidated. Otherwise the
 * rows are refreshed round robin, so a full pass completes every {@value #REFRESH_TICKS} ticks.
 */
final class PrecipitationColumns {

    /** Ticks for the round robin to refresh every row once */
    static final int REFRESH_TICKS = 10;

    /** Half-width of the (2r+1)² block the fields describe, in blocks */
    private final int radius;
    /** Side length of the block in horizontal positions */
    private final int size;
    /** For each row, the half-length of its span inside the disc, measured from the middle of the block */
    private final int[] rowReach;
    /** The number of columns inside the disc */
    private final int columns;

    /** Ground height reported by the source, by position index */
    private final int[] ground;
    /** Light at the sampled height, by position index */
    private final int[] light;
    /** Dust color of the block beneath the ground, by position index; only set for dust columns */
    private final int[] dustColor;
    /** Average color of the dust columns, or the source's fallback when none of them has a color */
    private int regionalDustColor;
    /** Share of the disc with rain or snow, as of the last summary */
    private float fallingShare;
    /** Share of the disc with dust, as of the last summary */
    private float dustShare;
    /** Share of rain that falls as snow, by position index; zero for columns that aren't rain */
    private final float[] snowShare;
    /** Precipitation kind reported by the source for each position */
    private final PrecipitationKind[] kind;

    /** World X of the block's minimum corner */
    private int originX;
    /** World Z of the block's minimum corner */
    private int originZ;

    /** The camera's horizontal position at the last full update pass, for the movement check */
    private int lastCameraX;
    private int lastCameraZ;
    /** The next row to update in the round robin */
    private int refreshRow;
    /** True when a full update pass is needed */
    private boolean stale = true;

    /**
     * A radius of 0 gives a single column, so columns is never zero for a non-negative radius and
     * the shares never divide by zero.
     */
    PrecipitationColumns(final int radius) {
        this.radius = radius;
        this.size = radius * 2 + 1;

        this.ground = new int[this.size * this.size];
        this.light = new int[this.size * this.size];
        this.dustColor = new int[this.size * this.size];
        this.snowShare = new float[this.size * this.size];
        this.kind = new PrecipitationKind[this.size * this.size];
        // Positions outside the disc are never looked up, so they keep NONE.
        Arrays.fill(this.kind, PrecipitationKind.NONE);

        this.rowReach = new int[this.size];
        int count = 0;
        for (int dz = 0; dz < this.size; dz++) {
            int reach = 0;
            // The span grows outward from the middle until the next block leaves the disc. The cap
            // at radius keeps every span inside the block. Example: with radius 4 the outer row
            // has gapZ 3, and dx 4 gives 9 + 9 = 18, not below 16, so reach is 3 and the row spans
            // 7 of 9 blocks.
            while (reach < radius && inDisc(reach + 1, dz - radius, radius))
                reach++;
            this.rowReach[dz] = reach;
            count += reach * 2 + 1;
        }
        this.columns = count;
    }

    /**
     * Indicates whether the block at (dx, dz) off the middle column has its nearest point to the middle
     * column within the radius.
     */
    static boolean inDisc(final int dx, final int dz, final int radius) {
        // Measuring to the block's nearest edge rather than its center keeps blocks the circle
        // only grazes. With radius 2 every row reaches 2, so the disc fills the whole 5×5 block;
        // corners are first cut at radius 4.
        final int gapX = Math.max(0, Math.abs(dx) - 1);
        final int gapZ = Math.max(0, Math.abs(dz) - 1);
        return gapX * gapX + gapZ * gapZ < radius * radius;
    }

    int columnCount() {
        return this.columns;
    }

    /**
     * Brings the fields up to date around the given column. Does a full update pass if the cache is stale or
     * the camera moved to another column, else refreshes the next rows of the round robin and recomputes the
     * summary.
     *
     * @param source  the source supplying the column data
     * @param columnX horizontal world position the block centers on
     * @param topY    the camera's Y; columns are sampled at the higher of this and their ground
     * @param columnZ horizontal world position the block centers on
     * @return whether a full update pass was done
     */
    boolean refresh(final IColumnSource source, final int columnX, final int topY, final int columnZ) {
        // Both camera fields start at 0, but stale starts true, so the first call always does a
        // full pass. topY is not part of the check, so a height change alone is picked up row by
        // row.
        final boolean moved = columnX != this.lastCameraX || columnZ != this.lastCameraZ;

        if (this.stale || moved) {
            update(source, columnX, topY, columnZ);
            return true;
        }

        final int rows = rowsPerTick(this.size);
        for (int r = 0; r < rows; r++)
            lookUpRow(source, (this.refreshRow + r) % this.size, topY);
        this.refreshRow = (this.refreshRow + rows) % this.size;

        // Rows refreshed here use the current topY, so rows can hold samples from different
        // heights until the pass wraps.
        summarize(source, columnX, topY, columnZ);
        return false;
    }

    /**
     * How many rows a round robin tick refreshes so that all rows are covered in REFRESH_TICKS ticks.
     */
    static int rowsPerTick(final int size) {
        // Example: size 9 gives 1 row per tick and takes 9 ticks; size 21 gives 3 rows per tick,
        // so the pass wraps in 7 ticks, not 10.
        return Math.max(1, Mth.ceil(size / (float) REFRESH_TICKS));
    }

    /**
     * Marks the cache stale so the next refresh does a full update pass.
     */
    void invalidate() {
        this.stale = true;
    }

    /**
     * Recenters the block on the given column and looks up every column in the disc.
     */
    void update(final IColumnSource source, final int columnX, final int topY, final int columnZ) {
        this.lastCameraX = columnX;
        this.lastCameraZ = columnZ;
        this.stale = false;
        this.refreshRow = 0;

        // Indices are relative to this corner, so every cached value goes invalid once it moves,
        // which is why a move forces a full pass.
        this.originX = columnX - this.radius;
        this.originZ = columnZ - this.radius;

        for (int dz = 0; dz < this.size; dz++)
            lookUpRow(source, dz, topY);
        summarize(source, columnX, topY, columnZ);
    }

    private void lookUpRow(final IColumnSource source, final int dz, final int topY) {
        final int reach = this.rowReach[dz];
        final int z = this.originZ + dz;
        for (int dx = this.radius - reach; dx <= this.radius + reach; dx++) {
            final int x = this.originX + dx;
            final int i = dz * this.size + dx;
            final int g = source.groundHeight(x, z);
            // Columns whose ground is below the camera are sampled at camera height, the others at
            // their ground.
            final int y = Math.max(g, topY);
            this.ground[i] = g;
            this.kind[i] = source.precipitation(x, y, z);
            this.light[i] = source.light(x, y, z);

            this.snowShare[i] = this.kind[i] == PrecipitationKind.RAIN ? source.snowShare(x, y, z) : 0;
            // Non-dust columns keep the color an earlier lookup left, so check kind before reading
            // it.
            if (this.kind[i] == PrecipitationKind.DUST)
                this.dustColor[i] = source.dustColor(x, g - 1, z);
        }
    }

    /**
     * Computes the share of the disc with rain or snow, the share with dust, and the average color of the
     * dust columns that have one. If dust is present but none has a color, the source's fallback color is used.
     */
    private void summarize(final IColumnSource source, final int columnX, final int topY, final int columnZ) {
        boolean anyDust = false;
        int falling = 0;
        int dusty = 0;
        int sources = 0;
        long red = 0;
        long green = 0;
        long blue = 0;
        for (int dz = 0; dz < this.size; dz++) {
            final int reach = this.rowReach[dz];
            for (int dx = this.radius - reach; dx <= this.radius + reach; dx++) {
                final int i = dz * this.size + dx;
                final PrecipitationKind what = this.kind[i];
                if (what == PrecipitationKind.RAIN || what == PrecipitationKind.SNOW) {
                    falling++;
                } else if (what == PrecipitationKind.DUST) {
                    anyDust = true;
                    dusty++;
                    final int color = this.dustColor[i];
                    // A value of -1 marks a dust column with no color; it is left out of the
                    // average but still counts toward dustShare.
                    if (color != -1) {
                        red += color >> 16 & 0xFF;
                        green += color >> 8 & 0xFF;
                        blue += color & 0xFF;
                        sources++;
                    }
                }
            }
        }
        // Shares are over the disc's columns, not the whole square.
        this.fallingShare = (float) falling / this.columns;
        this.dustShare = (float) dusty / this.columns;
        if (sources > 0) {
            // Each channel is averaged separately and truncated, e.g. 0x102030 and 0x304051 give
            // 0x203040.
            this.regionalDustColor = ((int) (red / sources) << 16)
                    | ((int) (green / sources) << 8) | (int) (blue / sources);
        } else if (anyDust) {
            this.regionalDustColor = source.fallbackDustColor(columnX, topY, columnZ);
        }
    }

    /** Index of the column under the given horizontal position, or -1 outside the disc */
    int index(final double x, final double z) {
        // Flooring maps -0.5 to block -1, so negative positions land in the right block.
        return indexOf(Mth.floor(x), Mth.floor(z));
    }

    int index(final float x, final float z) {
        return indexOf(Mth.floor(x), Mth.floor(z));
    }

    private int indexOf(final int blockX, final int blockZ) {
        final int dx = blockX - this.originX;
        final int dz = blockZ - this.originZ;
        // dz is bounded before rowReach is indexed, and since no reach exceeds radius, the reach
        // test also keeps dx within 0 to size - 1.
        if (dz < 0 || dz >= this.size || Math.abs(dx - this.radius) > this.rowReach[dz])
            return -1;
        return dz * this.size + dx;
    }

    float fallingShare() {
        return this.fallingShare;
    }

    float dustShare() {
        return this.dustShare;
    }

    float snowShare(final int index) {
        return this.snowShare[index];
    }

    int ground(final int index) {
        return this.ground[index];
    }

    int light(final int index) {
        return this.light[index];
    }

    int dustColor(final int index) {
        return this.dustColor[index];
    }

    /** The average dust color over the disc, packed RGB */
    int regionalDustColor() {
        return this.regionalDustColor;
    }

    /**
     * Dust color to use at a column: the regional color if the column has none (-1), else an even mix of the
     * column's color and the regional one.
     */
    int dustColorAt(final int index) {
        final int own = this.dustColor[index];
        final int regional = this.regionalDustColor;
        if (own == -1)
            return regional;
        return mix(own, regional);
    }

    /** Even mix of two packed RGB colors, channel by channel; alpha is dropped */
    private static int mix(final int a, final int b) {
        // Halves truncate: 0xFF0000 mixed with 0x000000 gives 0x7F0000.
        final int red = (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2;
        final int green = (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2;
        final int blue = ((a & 0xFF) + (b & 0xFF)) / 2;
        return (red << 16) | (green << 8) | blue;
    }

    PrecipitationKind kind(final int index) {
        return this.kind[index];
    }
}
