package org.belnedex.dsurround.effects.precipitation;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * A disc of columns around the camera: each column is looked up with an
 * {@link IColumnSource} and the answer is kept, so a column that does not move
 * is only looked up again when its row comes up for refresh.
 */
final class PrecipitationColumns {

    /** How many refreshes it takes to look up every row again. */
    static final int REFRESH_TICKS = 10;

    private final int radius;
    private final int size;
    /**
     * How many cells either side of the centre each row reaches within the disc.
     */
    private final int[] rowReach;
    /** The cells inside the disc, which is fewer than the square's cell count. */
    private final int columns;

    /**
     * One slot per cell of the square, indexed by the block coordinates modulo
     * the size: an empty slot holds {@code Integer.MIN_VALUE} coordinates, kind
     * {@link PrecipitationKind#NONE} and dust colour -1.
     */
    private final int[] slotX;
    private final int[] slotZ;
    private final int[] ground;
    private final int[] light;
    private final int[] dustColor;
    private final float[] snowShare;
    private final PrecipitationKind[] kind;
    /** The grid's corner in block coordinates. */
    private int originX;
    private int originZ;
    // The running tallies behind the shares and the regional dust colour, kept
    // so nothing has to loop over the grid to recount them.
    private int regionalDustColor;
    private int falling;
    private int dusty;
    private int sources;
    private long red;
    private long green;
    private long blue;

    /** The next row to refresh, so a refresh picks up where the last one left off. */
    private int refreshRow;

    private boolean stale = true;

    PrecipitationColumns(final int radius) {
        this.radius = radius;
        // The square spans size cells on each axis, so a radius of 10 gives 21 by 21, or 441
        // slots.
        this.size = radius * 2 + 1;

        final int cells = this.size * this.size;
        this.slotX = new int[cells];
        this.slotZ = new int[cells];
        this.ground = new int[cells];
        this.light = new int[cells];
        this.dustColor = new int[cells];
        this.snowShare = new float[cells];
        this.kind = new PrecipitationKind[cells];

        // Work out how far each row reaches within the disc and count the cells.
        this.rowReach = new int[this.size];
        var discCells = 0;
        for (var row = 0; row < this.size; row++) {
            var reach = 0;
            // Row offset dz is row - radius; reach grows while the next cell out is still inside
            // and stops at the radius, so it never passes the square's edge.
            while (reach < radius && inDisc(reach + 1, row - radius, radius))
                reach++;
            this.rowReach[row] = reach;
            discCells += reach * 2 + 1;
        }
        this.columns = discCells;

        forget();
    }

    /**
     * Whether a cell offset lies within the radius, measured to the cell's
     * nearest edge rather than to its centre.
     */
    static boolean inDisc(final int dx, final int dz, final int radius) {
        // Measuring to the nearest edge means an offset of 1 counts as 0, so the centre's
        // neighbours are always inside: with radius 3, dx 3 and dz 0 give a gap of 2, and 4 < 9.
        final var gapX = Math.max(0, Math.abs(dx) - 1);
        final var gapZ = Math.max(0, Math.abs(dz) - 1);

        return gapX * gapX + gapZ * gapZ < radius * radius;
    }

    /** The number of cells inside the disc. */
    int columnCount() {
        return this.columns;
    }

    /**
     * i and j are grid offsets from the corner, not block coordinates.
     */
    private boolean inArea(final int i, final int j) {
        return Math.abs(i - this.radius) <= this.rowReach[j];
    }

    /** How many rows each refresh looks up again, so every row is refreshed within REFRESH_TICKS refreshes. */
    static int rowsPerTick(final int size) {
        // With size 21, ceil(2.1) gives 3 rows, so every row comes up within 7 refreshes.
        return Math.max(1, Mth.ceil(size / (float) REFRESH_TICKS));
    }

    void invalidate() {
        this.stale = true;
    }

    /**
     * Forget everything and look up every column of the disc again.
     */
    void update(final IColumnSource source, final int cameraX, final int cameraY, final int cameraZ) {
        // The tallies must start from zero here, since look only takes a slot's old counts back
        // out when the slot is filled.
        forget();
        this.stale = false;
        this.refreshRow = 0;

        this.originX = cameraX - this.radius;
        this.originZ = cameraZ - this.radius;

        for (var j = 0; j < this.size; j++) {
            final var reach = this.rowReach[j];
            for (var i = this.radius - reach; i <= this.radius + reach; i++) {
                final var x = this.originX + i;
                final var z = this.originZ + j;
                look(source, slot(x, z), x, z, cameraY);
            }
        }

        updateRegionalDustColor(source, cameraX, cameraY, cameraZ);
    }

    /**
     * Move the grid to the camera: columns that entered the disc and the rows due
     * for refresh are looked up, and slots outside the disc are emptied. A stale
     * grid is rebuilt completely.
     *
     * @return whether any column was looked up
     */
    boolean refresh(final IColumnSource source, final int cameraX, final int cameraY, final int cameraZ) {
        if (this.stale) {
            update(source, cameraX, cameraY, cameraZ);
            return true;
        }

        this.originX = cameraX - this.radius;
        this.originZ = cameraZ - this.radius;

        final var rowsPerTick = rowsPerTick(this.size);
        final var refreshFrom = this.refreshRow;
        // The window of refreshed rows wraps past the last row; it is counted in grid rows, so it
        // moves with the camera rather than with the world.
        this.refreshRow = (this.refreshRow + rowsPerTick) % this.size;

        var looked = false;
        var dropped = false;
        for (var j = 0; j < this.size; j++) {
            final var z = this.originZ + j;
            final var refresh = Math.floorMod(j - refreshFrom, this.size) < rowsPerTick;

            for (var i = 0; i < this.size; i++) {
                final var x = this.originX + i;
                final var slot = slot(x, z);

                // Corner cells of the square share slots with cells inside the disc, so an old
                // column left there would still count.
                if (!inArea(i, j)) {
                    // Empty the slot so the column outside the disc no longer counts.
                    if (this.slotX[slot] != Integer.MIN_VALUE) {
                        empty(slot);
                        dropped = true;
                    }

                    continue;
                }

                // Slots are shared between columns, so the stored coordinates say
                // whether this slot already holds this column.
                if (!refresh && (this.slotX[slot] == x && this.slotZ[slot] == z))
                    continue;

                look(source, slot, x, z, cameraY);
                looked = true;
            }
        }

        // The regional colour is only recomputed when the tallies may have changed.
        if (looked || dropped) {
            updateRegionalDustColor(source, cameraX, cameraY, cameraZ);
        }

        return looked;
    }

    /**
     * Ask what falls in one column and remember the answer.
     */
    private void look(final IColumnSource source, final int slot, final int x, final int z, final int cameraY) {
        // Take the slot's old answer out of the tallies before it is overwritten, or it would be
        // counted twice.
        if (this.slotX[slot] != Integer.MIN_VALUE)
            count(slot, -1);

        final var g = source.groundHeight(x, z);
        // Columns are asked about at camera height, or at the ground when the ground is higher.
        final var y = Math.max(g, cameraY);

        final var what = source.precipitation(x, y, z);

        this.slotX[slot] = x;
        this.slotZ[slot] = z;
        this.ground[slot] = g;
        this.kind[slot] = what;
        this.light[slot] = source.light(x, y, z);
        this.snowShare[slot] = what == PrecipitationKind.RAIN ? source.snowShare(x, y, z) : 0f;
        // The dust colour comes from the block just below the ground height.
        this.dustColor[slot] = what == PrecipitationKind.DUST ? source.dustColor(x, g - 1, z) : -1;

        // This is counted only after kind and dust colour are stored, because count reads both.
        count(slot, 1);
    }

    private void empty(final int slot) {
        // This must come before the fields are cleared, since count reads the old kind and colour.
        count(slot, -1);

        this.slotX[slot] = Integer.MIN_VALUE;
        this.slotZ[slot] = Integer.MIN_VALUE;
        this.kind[slot] = PrecipitationKind.NONE;
        this.dustColor[slot] = -1;
    }

    private void count(final int slot, final int sign) {
        final var what = this.kind[slot];

        if (what == PrecipitationKind.RAIN || what == PrecipitationKind.SNOW)
            this.falling += sign;

        if (what == PrecipitationKind.DUST) {
            this.dusty += sign;

            final var color = this.dustColor[slot];
            if (color != -1) {
                // Running sums, so the regional colour needs no loop over the grid.
                this.sources += sign;
                this.red += sign * ((color >> 16) & 0xFF);
                this.green += sign * ((color >> 8) & 0xFF);
                this.blue += sign * (color & 0xFF);
            }
        }
    }

    private void updateRegionalDustColor(final IColumnSource source, final int cameraX, final int cameraY, final int cameraZ) {
        // Integer averages of the running sums; with neither coloured nor plain dust, the last
        // regional colour is kept.
        if (this.sources > 0)
            this.regionalDustColor = (int) (this.red / this.sources) << 16 | (int) (this.green / this.sources) << 8 | (int) (this.blue / this.sources);
        else if (this.dusty > 0)
            // Dust without any sampled colour: ask the source for one.
            this.regionalDustColor = source.fallbackDustColor(cameraX, cameraY, cameraZ);
    }

    private int slot(final int x, final int z) {
        // floorMod keeps negative coordinates in range, so -1 maps to 20 when size is 21. Columns
        // in one square never share a slot.
        return Math.floorMod(z, this.size) * this.size + Math.floorMod(x, this.size);
    }

    private void forget() {
        Arrays.fill(this.slotX, Integer.MIN_VALUE);
        Arrays.fill(this.slotZ, Integer.MIN_VALUE);
        Arrays.fill(this.kind, PrecipitationKind.NONE);
        Arrays.fill(this.dustColor, -1);

        this.falling = 0;
        this.dusty = 0;
        this.sources = 0;
        this.red = 0;
        this.green = 0;
        this.blue = 0;
    }

    /**
     * The slot to read for a horizontal position, or -1 when the position falls
     * outside the disc. Measured from the grid's corner.
     */
    int index(final double x, final double z) {
        final var bx = Mth.floor(x);
        final var bz = Mth.floor(z);

        final var dx = bx - this.originX;
        final var dz = bz - this.originZ;

        // dz is checked before it indexes rowReach. Since no reach exceeds the radius, dx is
        // always within the square.
        if (dz < 0 || dz >= this.size || Math.abs(dx - this.radius) > this.rowReach[dz]) return -1;

        return slot(bx, bz);
    }

    /** Share of the disc that rain or snow is falling over. */
    float fallingShare() {
        // columns is at least 1, since the centre cell is always in the disc.
        return (float) this.falling / this.columns;
    }

    /** Share of the disc that dust is blowing over. */
    float dustShare() {
        return (float) this.dusty / this.columns;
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

    /** Packed 0xRRGGBB, or -1 when the column has no dust colour. */
    int dustColor(final int index) {
        return this.dustColor[index];
    }

    /** Packed 0xRRGGBB averaged over the dusty columns with a colour, or the fallback. */
    int regionalDustColor() {
        return this.regionalDustColor;
    }

    /**
     * The dust colour for a column: its own colour mixed with the regional one,
     * or the regional one alone when the column has none.
     */
    int dustColorAt(final int index) {
        final var own = this.dustColor[index];
        final var regional = this.regionalDustColor;

        if (own == -1) return regional;

        return mix(own, regional);
    }

    private static int mix(final int a, final int b) {
        // Addition binds tighter than the shift, so each channel is summed and then halved.
        final var red = ((a >> 16) & 0xFF) + ((b >> 16) & 0xFF) >> 1;
        final var green = ((a >> 8) & 0xFF) + ((b >> 8) & 0xFF) >> 1;
        final var blue = (a & 0xFF) + (b & 0xFF) >> 1;

        return red << 16 | green << 8 | blue;
    }

    PrecipitationKind kind(final int index) {
        return this.kind[index];
    }
}
