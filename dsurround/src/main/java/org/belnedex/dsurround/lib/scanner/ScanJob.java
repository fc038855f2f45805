/*
 * Precomputes, in the constructor, every chunk section that a sphere touches, optionally minus a
 * cut sphere and optionally clipped to X/Z column bounds, together with how many positions fall in
 * each section, sorted nearest first. Callers then drain one section at a time: next fills a
 * mutable position until it returns false, and finishSection moves on and lowers remaining by that
 * section's count. Both counting and walking take row extents from rowSpans, so each walk clips
 * rows the same way the counts were made. Check isDone before currentSection or next, since both
 * index sections directly.
 */
package org.belnedex.dsurround.lib.scanner;

import it.unimi.dsi.fastutil.ints.IntArrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.jetbrains.annotations.Nullable;

/**
 * A resumable walk over the block positions of a sphere, optionally minus a second sphere, grouped by section.
 * Sections are visited nearest first; within a section rows advance along Z, then Y, with X the fastest varying.
 */
final class ScanJob {

    /**
     * Sentinel column bounds: Math.max and Math.min against them leave the sphere's own X/Z extent
     * unchanged.
     */
    private static final int NO_LIMIT_LOW = Integer.MIN_VALUE;
    private static final int NO_LIMIT_HIGH = Integer.MAX_VALUE;

    private final boolean unscan;
    private final ScanSphere inside;
    @Nullable
    private final ScanSphere outside;
    /**
     * Inclusive bounding box of the inside sphere, clipped to world height and the column bounds.
     */
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    /**
     * Packed SectionPos longs, nearest first; counts is parallel to it.
     */
    private final long[] sections;
    private final long[] counts;
    private int index = 0;
    /**
     * Total positions in unfinished sections; it drops by a whole section's count at a time, not
     * per position.
     */
    private long remaining;

    /**
     * Up to two from/to X pairs for the current row.
     */
    private final int[] spans = new int[4];
    private int spanCount, spanIndex, x, y, z;
    /**
     * False means nextRow must start at the section's first row instead of advancing.
     */
    private boolean rowStarted;

    private ScanJob(
            final boolean unscan,
            final ScanSphere inside,
            @Nullable final ScanSphere outside,
            final int worldMinY,
            final int worldMaxY,
            final int columnMinX,
            final int columnMaxX,
            final int columnMinZ,
            final int columnMaxZ) {
        this.unscan = unscan;
        this.inside = inside;
        this.outside = outside;

        final var radius = inside.radius();
        this.minX = Math.max(inside.x() - radius, columnMinX);
        this.maxX = Math.min(inside.x() + radius, columnMaxX);
        this.minY = Math.max(inside.y() - radius, worldMinY);
        this.maxY = Math.min(inside.y() + radius, worldMaxY);
        this.minZ = Math.max(inside.z() - radius, columnMinZ);
        this.maxZ = Math.min(inside.z() + radius, columnMaxZ);

        // A box that misses the world height or the column leaves zero sections, so isDone is true
        // at once.
        if (this.minX > this.maxX || this.minY > this.maxY || this.minZ > this.maxZ) {
            this.sections = new long[0];
            this.counts = new long[0];
            return;
        }

        final var sx0 = SectionPos.blockToSectionCoord(this.minX);
        final var sy0 = SectionPos.blockToSectionCoord(this.minY);
        final var sz0 = SectionPos.blockToSectionCoord(this.minZ);
        // Sections per axis, e.g. minX -5 and maxX 20 give section coords -1 to 1, so nx is 3.
        final var nx = SectionPos.blockToSectionCoord(this.maxX) - sx0 + 1;
        final var ny = SectionPos.blockToSectionCoord(this.maxY) - sy0 + 1;
        final var nz = SectionPos.blockToSectionCoord(this.maxZ) - sz0 + 1;

        // Number of positions to visit in each section of the bounding box.
        final var grid = new long[nx * ny * nz];
        final var rowSpans = new int[4];

        for (var py = this.minY; py <= this.maxY; py++) {
            // Grid index is (gy * nz + gz) * nx + gx, the same layout the second pass reads.
            final var gy = (SectionPos.blockToSectionCoord(py) - sy0) * nz;
            for (var pz = this.minZ; pz <= this.maxZ; pz++) {
                final var gyz = (gy + SectionPos.blockToSectionCoord(pz) - sz0) * nx;
                final var n = rowSpans(py, pz, this.minX, this.maxX, rowSpans);
                for (var s = 0; s < n; s++) {
                    var sx = rowSpans[2 * s];
                    final var end = rowSpans[2 * s + 1];
                    // Splits a span at section borders, e.g. 10..40 adds 6 to section 0, 16 to
                    // section 1 and 9 to section 2.
                    while (sx <= end) {
                        final var sxi = SectionPos.blockToSectionCoord(sx);
                        final var last = Math.min(end, SectionPos.sectionToBlockCoord(sxi, 15));
                        grid[gyz + (sxi - sx0)] += last - sx + 1;
                        sx = last + 1;
                    }
                }
            }
        }

        // Keep only the sections with positions to visit.
        var used = 0;
        // First pass only sizes the arrays for the sections actually used.
        for (final var count : grid) {
            if (count > 0) {
                used++;
            }
        }

        var i = 0;
        final var found = new long[used];
        final var foundCounts = new long[used];
        final var distances = new long[used];

        for (var gy = 0; gy < ny; gy++) {
            for (var gz = 0; gz < nz; gz++) {
                for (var gx = 0; gx < nx; gx++) {
                    final var count = grid[(gy * nz + gz) * nx + gx];
                    if (count != 0) {
                        final var sx = sx0 + gx;
                        final var sy = sy0 + gy;
                        final var sz = sz0 + gz;
                        found[i] = SectionPos.asLong(sx, sy, sz);
                        foundCounts[i] = count;
                        // Squared distance from the section's center to the sphere center, in doubled
                        // coordinates so the center stays integral.
                        final var dx = 2L * SectionPos.sectionToBlockCoord(sx) + 15L - 2L * inside.x();
                        final var dy = 2L * SectionPos.sectionToBlockCoord(sy) + 15L - 2L * inside.y();
                        final var dz = 2L * SectionPos.sectionToBlockCoord(sz) + 15L - 2L * inside.z();
                        distances[i] = dx * dx + dy * dy + dz * dz;
                        this.remaining += count;
                        i++;
                    }
                }
            }
        }

        final var order = new int[used];
        for (var k = 0; k < used; k++) {
            order[k] = k;
        }
        // Sorts an index permutation so sections and counts can be reordered together by distance.
        IntArrays.quickSort(order, (a, b) -> Long.compare(distances[a], distances[b]));

        this.sections = new long[used];
        this.counts = new long[used];
        for (var k = 0; k < used; k++) {
            this.sections[k] = found[order[k]];
            this.counts[k] = foundCounts[order[k]];
        }
    }

    /**
     * The full sphere.
     */
    static ScanJob full(final ScanSphere inside, final int worldMinY, final int worldMaxY) {
        // No column clipping; only world height limits the sphere.
        return new ScanJob(
                false,
                inside,
                null,
                worldMinY,
                worldMaxY,
                NO_LIMIT_LOW,
                NO_LIMIT_HIGH,
                NO_LIMIT_LOW,
                NO_LIMIT_HIGH);
    }

    /**
     * {@code inside} minus {@code outside}.
     */
    static ScanJob difference(
            final boolean unscan,
            final ScanSphere inside,
            final ScanSphere outside,
            final int worldMinY,
            final int worldMaxY) {
        // Same as full but every row loses the cut sphere's segment; the unscan flag is only
        // stored and reported by isUnscan.
        return new ScanJob(
                unscan,
                inside,
                outside,
                worldMinY,
                worldMaxY,
                NO_LIMIT_LOW,
                NO_LIMIT_HIGH,
                NO_LIMIT_LOW,
                NO_LIMIT_HIGH);
    }

    /**
     * The part of the sphere within the given X and Z bounds.
     */
    static ScanJob column(
            final ScanSphere inside,
            final int worldMinY,
            final int worldMaxY,
            final int minX,
            final int maxX,
            final int minZ,
            final int maxZ) {
        return new ScanJob(false, inside, null, worldMinY, worldMaxY, minX, maxX, minZ, maxZ);
    }

    /**
     * The X segments within {@code a..b} of the row {@code (rowY, rowZ)} that lie inside the sphere but outside
     * the cut sphere, written as from/to pairs into {@code out}. At most two: left and right of the cut.
     */
    private int rowSpans(final int rowY, final int rowZ, final int a, final int b, final int[] out) {
        final var w = this.inside.halfWidth(rowY, rowZ);
        // The row misses the inside sphere entirely.
        if (w < 0) {
            return 0;
        }
        final var left = Math.max(this.inside.x() - w, a);
        final var right = Math.min(this.inside.x() + w, b);
        if (left > right) {
            return 0;
        }

        final var cutter = this.outside;
        // With no cutter, or a row that misses it, u is -1 and the whole clipped segment is kept.
        final var u = cutter == null ? -1 : cutter.halfWidth(rowY, rowZ);
        if (u < 0) {
            out[0] = left;
            out[1] = right;
            return 1;
        }

        // The cut removes ol..or, e.g. left 0, right 20, cutter x 10 and u 3 leave 0..6 and
        // 14..20; a cut covering the whole segment yields no span.
        final var ol = cutter.x() - u;
        final var or = cutter.x() + u;
        var n = 0;
        if (ol > left) {
            out[0] = left;
            out[1] = Math.min(right, ol - 1);
            n++;
        }
        if (or < right) {
            // Writing at 2 * n puts the right span in the first slot when there is no left span.
            out[2 * n] = Math.max(left, or + 1);
            out[2 * n + 1] = right;
            n++;
        }
        return n;
    }

    boolean isUnscan() {
        return this.unscan;
    }

    boolean isDone() {
        return this.index >= this.sections.length;
    }

    /**
     * Throws when isDone is true, as index is past the end.
     */
    long currentSection() {
        return this.sections[this.index];
    }

    /**
     * Advances to the next position of the current section and writes it into {@code out}. Returns false once
     * the section is exhausted.
     */
    boolean next(final BlockPos.MutableBlockPos out) {
        // Rows whose spans are empty are skipped by looping back into nextRow.
        while (true) {
            if (this.spanIndex < this.spanCount) {
                if (this.x <= this.spans[2 * this.spanIndex + 1]) {
                    out.set(this.x++, this.y, this.z);
                    return true;
                }
                // x is reset only when another span remains; otherwise the next pass falls through
                // to nextRow.
                this.spanIndex++;
                if (this.spanIndex < this.spanCount) {
                    this.x = this.spans[2 * this.spanIndex];
                }
                continue;
            }
            // False means the section is exhausted; the caller should then call finishSection.
            if (!this.nextRow()) {
                return false;
            }
        }
    }

    private boolean nextRow() {
        // Reads sections[index], so next must not run after isDone turns true.
        final var section = this.sections[this.index];
        final var sy = SectionPos.y(section);
        final var sz = SectionPos.z(section);
        // Rows are clipped to both the section and the job's bounds.
        final var minZ = Math.max(this.minZ, SectionPos.sectionToBlockCoord(sz));
        if (!this.rowStarted) {
            this.rowStarted = true;
            this.y = Math.max(this.minY, SectionPos.sectionToBlockCoord(sy));
            this.z = minZ;
        } else if (++this.z > Math.min(this.maxZ, SectionPos.sectionToBlockCoord(sz, 15))) {
            this.z = minZ;
            this.y++;
        }
        if (this.y > Math.min(this.maxY, SectionPos.sectionToBlockCoord(sy, 15))) {
            // Cleared spans make further next calls keep returning false, as Y only grows past the
            // limit.
            this.spanCount = 0;
            return false;
        }
        final var sx = SectionPos.x(section);
        // X is clipped to the section so spans never leave it.
        final var left = Math.max(this.minX, SectionPos.sectionToBlockCoord(sx));
        final var right = Math.min(this.maxX, SectionPos.sectionToBlockCoord(sx, 15));
        this.spanCount = this.rowSpans(this.y, this.z, left, right, this.spans);
        this.spanIndex = 0;
        if (this.spanCount > 0) {
            this.x = this.spans[0];
        }
        return true;
    }

    /**
     * Moves on to the next section.
     */
    void finishSection() {
        // Subtracts the full precomputed count whether or not next emitted every position.
        this.remaining -= this.counts[this.index];
        this.index++;
        // Clearing rowStarted and spans makes the next section start at its first row.
        this.rowStarted = false;
        this.spanCount = 0;
        this.spanIndex = 0;
    }

    long remaining() {
        return this.remaining;
    }
}
