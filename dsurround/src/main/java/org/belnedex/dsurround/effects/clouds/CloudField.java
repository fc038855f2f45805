package org.belnedex.dsurround.effects.clouds;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.belnedex.dsurround.runtime.weather.CloudCover;

/**
 * A grid of cloud cells centered on a position, each carrying one low slab and one high cirrus bar (a 1-tall bar at
 * {@value #HIGH}), sampled from cloud cover.
 * <p>
 * Each cell remembers the bars it showed before its last change so the renderer can fade between them. Moving the
 * origin shifts the retained cells instead of resampling them.
 */
public final class CloudField {

    /** World blocks per cell. */
    public static final int CELL = 12;

    /** Vertical grid step: low slabs come in 4-block steps. */
    public static final int STEP = 4;

    /** Height of the cirrus bar; a cell only gets cirrus while its low top stays below it. */
    public static final int HIGH = 80;

    /** Thickness of the cirrus bar, in blocks. */
    public static final int HIGH_THICKNESS = 1;

    // Noise frequencies, per cell.

    /** Low slab noise frequency. */
    static final double LOW_SCALE = 1 / 7.0;

    /** Cirrus noise frequency along the streak direction. */
    static final double STREAK_LENGTH = 1 / 24.0;

    /** Cirrus noise frequency across the streak direction. */
    static final double STREAK_WIDTH = 1 / 3.0;

    /** How far below the coverage threshold a held cell's rank may drop before its bar goes. */
    static final float HOLD = 0.04F;

    static final float HOLD_STEPS = 0.2F;

    /** Ticks a cell takes to fade between values (one second). */
    public static final int FADE_TICKS = 20;

    /**
     * Change tick of a freshly sampled cell. tick minus it is at least FADE_TICKS for any tick
     * above Integer.MIN_VALUE + 20, so the cell is never fading.
     */
    private static final int LONG_AGO = Integer.MIN_VALUE;

    /**
     * A base drop of at least 8 blocks (two steps) lets some bases hang one step lower.
     */
    private static final float RAGGED_FROM = 8.0F;

    private static final float RAGGED_SHARE = 0.2F;

    /**
     * Separate seeds keep the low, detail, ragged and cirrus noises independent of each other.
     */
    private static final long LOW_SEED = 7106423L;
    private static final long DETAIL_SEED = 29793L;
    private static final long RAGGED_SEED = 7496039L;
    private static final long HIGH_SEED = 1667854962L;
    private static final long TURN_SEED = 0x7475726EL; // 'turn'

    /**
     * Maps grid cell positions to a cloud sample.
     */
    @FunctionalInterface
    public interface Cover {
        CloudCover at(int cellX, int cellZ);

        /**
         * False marks the cell's cover as an estimate. The cell is then resampled on the first
         * update that reports it known.
         */
        default boolean isKnown(int cellX, int cellZ) {
            return true;
        }
    }

    /** Which of a cell's two bars. */
    public enum Layer {
        LOW,
        HIGH,
    }

    /**
     * -1, so the first update with any radius of 0 or more resizes.
     */
    private int radius = -1;
    private int size;
    private int originX;
    private int originZ;

    // Per-cell state. A column with no cloud has its top <= its bottom. The prev arrays hold the
    // column shown before the last change, which the renderer fades from.
    private int[] lowBottom = new int[0];
    private int[] lowTop = new int[0];
    private int[] lowSteps = new int[0];
    private int[] highBottom = new int[0];
    private int[] highTop = new int[0];
    private int[] prevLowBottom = new int[0];
    private int[] prevLowTop = new int[0];
    private int[] prevHighBottom = new int[0];
    private int[] prevHighTop = new int[0];
    // Tick the column last changed; LONG_AGO for a freshly sampled cell.
    private int[] changeTick = new int[0];

    private long tick;
    // Tick of the previous update, or Long.MIN_VALUE before the first.
    private long lastTick = Long.MIN_VALUE;

    // Sampled at least once.
    private boolean[] known = new boolean[0];

    // Last sampled from a cover that wasn't known for the cell, so it is resampled once it is.
    private boolean[] estimated = new boolean[0];

    // Cells changed since the dirty set was last cleared.
    private boolean[] dirty = new boolean[0];

    // Bumped by resize and clear.
    private int generation;

    // Per-cell hash that picks the cell's update turn, plus scratch arrays reused by shifted.
    private int[] turnHash = new int[0];
    private int[] spare = new int[0];
    private boolean[] spareKnown = new boolean[0];

    // Bumped whenever an update changes anything or the field is cleared.
    private int version;
    /**
     * True until an update finds a bar. Recomputed only on updates that change something.
     */
    private boolean empty = true;

    // Scratch results of the column decide/keep pair.
    private int nextSteps;
    private int nextLowBottom;
    private int nextLowTop;
    private int nextHighBottom;
    private int nextHighTop;

    /** Convenience overload with a single turn, each call one fade after the previous. */
    public boolean update(CloudCover cover, int centerX, int centerZ, int radius, double wind, float windX, float windZ) {
        // Each call advances one fade length, so with a single turn every decided cell is due on
        // every call. Example: calls at ticks 0, 20, 40.
        final long tick = this.lastTick == Long.MIN_VALUE ? 0L : this.tick + CloudField.FADE_TICKS;
        return update((cx, cz) -> cover, centerX, centerZ, radius, wind, windX, windZ, tick, 0, 1);
    }

    /** Fixed-snapshot convenience overload. */
    public boolean update(CloudCover cover, int centerX, int centerZ, int radius, double wind, float windX, float windZ, long tick, int lane, int laneCount) {
        return update((cx, cz) -> cover, centerX, centerZ, radius, wind, windX, windZ, tick, lane, laneCount);
    }

    /**
     * Samples {@code covers} into the grid around the center. A decided cell is only resampled once its fade has
     * ended and its turn comes up, unless its previous sample was estimated and its cover is now known. Returns
     * whether anything changed.
     */
    public boolean update(Cover covers, int centerX, int centerZ, int radius, double wind, float windX, float windZ, long tick, int lane, int laneCount) {
        // lastTick becomes the previous update's tick. On the first update it is tick - 1, so
        // fadeEnds sees no fade as already observed.
        this.lastTick = this.lastTick == Long.MIN_VALUE ? tick - 1 : this.tick;
        this.tick = tick;
        var changed = false;

        // A new radius drops every cell, so the whole grid is sampled fresh below.
        if (radius != this.radius) {
            resize(radius);
            changed = true;
        }

        // The grid's corner cell. Example: radius 3 around cell 10 gives origin 7 and cells 7 to
        // 13.
        final var newOriginX = centerX - radius;
        final var newOriginZ = centerZ - radius;
        if (newOriginX != this.originX || newOriginZ != this.originZ) {
            moveTo(newOriginX, newOriginZ);
            changed = true;
        }

        // Unit streak direction; defaults to +X when there is none.
        final var length = Mth.sqrt((windX * windX) + (windZ * windZ));
        final var along = length > 0 ? windX / length : 1;
        final var across = length > 0 ? windZ / length : 0;

        for (var gz = 0; gz < this.size; gz++) {
            final var cellZ = this.originZ + gz;

            for (var gx = 0; gx < this.size; gx++) {
                final var cellX = this.originX + gx;
                // Row-major: index = gx + gz * size.
                final var index = gx + (gz * this.size);

                final var wasKnown = this.known[index];
                // An estimated cell whose cover is now known is resampled right away.
                final var resolved = wasKnown && this.estimated[index] && covers.isKnown(cellX, cellZ);
                // A cell never sampled gets its turn hash and is sampled now, whatever its turn.
                if (!wasKnown) {
                    this.turnHash[index] = turnHash(cellX, cellZ);
                } else if (!resolved) {
                    // fadeEnds runs even on cells that are not due, so a finished fade still marks
                    // its cell dirty.
                    changed |= this.fadeEnds(index, tick);
                    if (!this.isDue(index, tick, lane, laneCount)) {
                        continue;
                    }
                }

                final var cover = covers.at(cellX, cellZ);
                // An estimated sample is not decided: no hold applies, so the cell may change
                // freely.
                final var decided = wasKnown && !this.estimated[index];
                this.lowColumn(index, cellX, cellZ, cover, decided, wind);
                this.highColumn(index, cellX, cellZ, cover, decided, wind, along, across);

                changed |= this.keep(index, wasKnown, tick);

                // Recorded after sampling, so a cover still unknown leaves the cell to be
                // resampled once it is known.
                this.estimated[index] = !covers.isKnown(cellX, cellZ);
            }
        }

        if (changed) {
            this.version++;
            // A fade ending counts as a change, so bars that finished fading out drop from isEmpty
            // here.
            this.empty = this.noneLeft();
        }

        return changed;
    }

    /** Marks a cell dirty on the update in which its fade ends. */
    private boolean fadeEnds(int index, long tick) {
        // Marks a cell dirty on one update only: the first at least FADE_TICKS past the change,
        // when the update before saw it fading. Example: change at 100, updates at 110 and 125:
        // elapsed 25 and unobserved 10, so it is marked. At 140, unobserved is 25, so it is
        // skipped.
        final var elapsed = tick - this.changeTick[index];
        final var unobserved = this.lastTick - this.changeTick[index];
        if (elapsed < CloudField.FADE_TICKS || unobserved >= CloudField.FADE_TICKS) {
            return false;
        }
        this.dirty[index] = true;
        return true;
    }

    /** Whether a decided cell may be resampled: its fade has ended and its turn comes up. */
    private boolean isDue(int index, long tick, int lane, int laneCount) {
        // The unsigned remainder keeps negative hashes in 0..laneCount-1. With 4 turns, a cell
        // whose hash leaves 2 is resampled only when lane is 2.
        return tick - this.changeTick[index] >= CloudField.FADE_TICKS
            && (laneCount <= 1 || Integer.remainderUnsigned(this.turnHash[index], laneCount) == lane);
    }

    /** Decides one cell's low slab into the scratch fields, in {@link CloudField#STEP}-block steps. */
    private void lowColumn(int index, int cellX, int cellZ, CloudCover cover, boolean decided, double wind) {
        this.nextSteps = 0;
        this.nextLowBottom = 0;
        this.nextLowTop = 0;
        if (cover.coverage() <= 0) {
            return;
        }
        // The rank a cell needs for a slab. Example: coverage 0.3 needs rank 0.7, so higher
        // coverage lets lower ranks in.
        final var lowCoverage = 1 - cover.coverage();

        // A held tower stays until its rank drops HOLD below the threshold.
        final var plateau = decided && this.lowSteps[index] > 0;
        final var lowNoise = CloudNoise.layered(cellX * CloudField.LOW_SCALE, cellZ * CloudField.LOW_SCALE, wind, CloudField.LOW_SEED);
        // Example: threshold 0.7. A new slab needs rank 0.7; a held slab stays until rank falls
        // below 0.66.
        if (CloudNoise.rank(lowNoise) < (plateau ? lowCoverage - CloudField.HOLD : lowCoverage)) {
            return;
        }

        // Thickness grows with the rank's depth into the coverage, varied by a detail noise.
        final var position = cover.coverage() >= 1 ? 1F : Mth.clamp((CloudNoise.rank(lowNoise) - lowCoverage) / cover.coverage(), 0F, 1F);
        final var profile = CloudNoise.value(cellX * 0.6, cellZ * 0.6, wind * 2, CloudField.DETAIL_SEED);
        final var span = cover.maxThickness() - cover.minThickness();
        // Example: thickness 4 to 20, position 0.5, profile 0.5: 4 + 16 * 0.406 * 1.0 = about
        // 10.5.
        var thickness = cover.minThickness() + (span * (float) Math.pow(position, 1.3) * (0.7F + (0.6F * profile)));
        // The detail factor can carry thickness past either end, so it is clamped back into the
        // cover's range.
        thickness = Mth.clamp(thickness, cover.minThickness(), cover.maxThickness());

        // Round to whole steps; a held tower keeps its step count while the target stays close to it.
        final var target = thickness / CloudField.STEP;
        final var held = this.lowSteps[index];
        // Example: 10.5 blocks is 2.625 steps. A fresh cell rounds to 3; a held 2-step slab stays
        // at 2, since 0.625 < 0.7. Never fewer than 1 step.
        final var steps = plateau && Math.abs(target - held) < 0.7F
            ? held
            : Math.max(1, Math.round(target));

        // The base snaps to whole steps. Example: a drop of 6 is 1.5 steps, rounds to 2, so the
        // bottom is -8.
        var bottom = -Math.round(cover.baseDrop() / CloudField.STEP) * CloudField.STEP;

        // On deep drops, some bases hang one step lower.
        if (cover.baseDrop() >= RAGGED_FROM) {
            // A held slab whose bottom sits below its top minus its steps is already hanging. Its
            // threshold drops by HOLD, so it keeps hanging.
            final var deeper = plateau && this.lowBottom[index] < this.lowTop[index] - (held * CloudField.STEP);
            final var hangThreshold = 0.8F - (deeper ? CloudField.HOLD : 0);
            if (CloudNoise.value(cellX * 0.8, cellZ * 0.8, wind * 3, CloudField.RAGGED_SEED) > hangThreshold) {
                bottom -= CloudField.STEP;
            }
        }

        this.nextSteps = steps;
        this.nextLowBottom = bottom;
        // The top is measured from the unhung base, so hanging lengthens the slab downward and
        // leaves the top in place. Example: drop 6, 3 steps: -8 + 12 = 4.
        this.nextLowTop = -Math.round(cover.baseDrop() / CloudField.STEP) * CloudField.STEP + (steps * CloudField.STEP);
    }

    /** Decides one cell's cirrus bar into the scratch fields. */
    private void highColumn(int index, int cellX, int cellZ, CloudCover cover, boolean decided, double wind, float along, float across) {
        this.nextHighBottom = 0;
        this.nextHighTop = 0;
        if (cover.cirrus() <= 0) {
            return;
        }
        final var highCoverage = 1 - cover.cirrus();

        // Noise is stretched along the streak direction; a held bar stays until its rank drops HOLD below the threshold.
        final var plateau = decided && this.highTop[index] > this.highBottom[index];
        // Rotates cell coordinates into the wind's frame. Example: wind along +Z, cell (10, 0)
        // gives 0 along the streak and -10 across it.
        final var alongStreak = along * cellX + (cellZ * across);
        final var acrossStreak = (-cellX * across) + (cellZ * along);
        // 1/24 per cell along the streak against 1/3 across, so streaks run about eight times
        // longer than they are wide.
        final var cirrusNoise = CloudNoise.layered(alongStreak * CloudField.STREAK_LENGTH, acrossStreak * CloudField.STREAK_WIDTH, wind * 0.5, CloudField.HIGH_SEED);

        // Cirrus only where the low tower stays below it.
        if (CloudNoise.rank(cirrusNoise) >= (plateau ? highCoverage - CloudField.HOLD : highCoverage) && this.nextLowTop < CloudField.HIGH) {
            this.nextHighBottom = CloudField.HIGH;
            this.nextHighTop = CloudField.HIGH + CloudField.HIGH_THICKNESS;
        }
    }

    /** Stores the decided column; returns whether it differs from the stored one. */
    private boolean keep(int index, boolean wasKnown, long tick) {

        final var newLowBottom = this.nextLowBottom;
        final var newLowTop = this.nextLowTop;
        final var newHighBottom = this.nextHighBottom;
        final var newHighTop = this.nextHighTop;

        final var changed = this.lowBottom[index] != newLowBottom
            || this.lowTop[index] != newLowTop
            || this.highBottom[index] != newHighBottom
            || this.highTop[index] != newHighTop;
        if (!wasKnown) {
            // A fresh cell has nothing to fade from.
            this.prevLowBottom[index] = newLowBottom;
            this.prevLowTop[index] = newLowTop;
            this.prevHighBottom[index] = newHighBottom;
            this.prevHighTop[index] = newHighTop;
            this.changeTick[index] = LONG_AGO;
        } else if (changed) {
            this.prevLowBottom[index] = this.lowBottom[index];
            this.prevLowTop[index] = this.lowTop[index];
            this.prevHighBottom[index] = this.highBottom[index];
            this.prevHighTop[index] = this.highTop[index];
            this.changeTick[index] = (int) tick;
        }
        // Fresh cells are marked dirty even when empty, so the renderer picks them up once.
        if (changed || !wasKnown) {
            this.dirty[index] = true;
        }

        this.lowBottom[index] = newLowBottom;
        this.lowTop[index] = newLowTop;
        this.lowSteps[index] = this.nextSteps;
        this.highBottom[index] = newHighBottom;
        this.highTop[index] = newHighTop;
        this.known[index] = true;
        return changed;
    }

    /** The turn of the cell at a grid position: its hash mod the turn count (0 for a single turn). */
    static int turnOf(int cellX, int cellZ, int laneCount) {
        // Uses the same hash and unsigned remainder as isDue, so both agree on each cell's turn.
        return laneCount <= 1 ? 0 : Integer.remainderUnsigned(CloudField.turnHash(cellX, cellZ), laneCount);
    }

    /** A stable hash of the cell position. */
    private static int turnHash(int cellX, int cellZ) {
        // Depends only on the cell position, so a cell keeps its turn as the grid moves. Only the
        // top 32 bits are kept.
        var h = CloudField.TURN_SEED ^ (cellX * 0x9E3779B97F4A7C15L) ^ (cellZ * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (int) (h >>> 32);
    }

    private void resize(int newRadius) {
        this.radius = newRadius;
        // Example: radius 2 gives a 5-by-5 grid of 25 cells.
        this.size = (2 * newRadius) + 1;
        final var cells = this.size * this.size;
        this.lowBottom = new int[cells];
        this.lowTop = new int[cells];
        this.lowSteps = new int[cells];
        this.highBottom = new int[cells];
        this.highTop = new int[cells];
        this.known = new boolean[cells];
        this.estimated = new boolean[cells];
        this.dirty = new boolean[cells];
        this.generation++;

        // The spare arrays take the new size, because shifted swaps them with live arrays of that
        // size.
        this.turnHash = new int[cells];
        this.prevLowBottom = new int[cells];
        this.prevLowTop = new int[cells];
        this.prevHighBottom = new int[cells];
        this.prevHighTop = new int[cells];
        this.changeTick = new int[cells];
        this.spare = new int[cells];
        this.spareKnown = new boolean[cells];
    }

    /** Shifts the retained cells to the new origin; vacated cells come back unsampled. */
    private void moveTo(int newOriginX, int newOriginZ) {
        // New cell gx shows old cell gx + shift. Example: an X shift of 1 moves old column 1 to
        // column 0, and the last column comes back unknown.
        final var shiftX = newOriginX - this.originX;
        final var shiftZ = newOriginZ - this.originZ;
        this.originX = newOriginX;
        this.originZ = newOriginZ;

        this.lowBottom = this.shifted(this.lowBottom, shiftX, shiftZ);
        this.lowTop = this.shifted(this.lowTop, shiftX, shiftZ);
        this.lowSteps = this.shifted(this.lowSteps, shiftX, shiftZ);
        this.highBottom = this.shifted(this.highBottom, shiftX, shiftZ);
        this.highTop = this.shifted(this.highTop, shiftX, shiftZ);
        this.turnHash = this.shifted(this.turnHash, shiftX, shiftZ);
        this.prevLowBottom = this.shifted(this.prevLowBottom, shiftX, shiftZ);
        this.prevLowTop = this.shifted(this.prevLowTop, shiftX, shiftZ);
        this.prevHighBottom = this.shifted(this.prevHighBottom, shiftX, shiftZ);
        this.prevHighTop = this.shifted(this.prevHighTop, shiftX, shiftZ);
        this.changeTick = this.shifted(this.changeTick, shiftX, shiftZ);
        this.known = this.shifted(this.known, shiftX, shiftZ);
        this.estimated = this.shifted(this.estimated, shiftX, shiftZ);
        this.dirty = this.shifted(this.dirty, shiftX, shiftZ);
    }

    private boolean[] shifted(boolean[] old, int shiftX, int shiftZ) {
        // Fills the spare and hands the old array back as the next spare, so a move allocates
        // nothing. Both must be size * size.
        final var moved = this.spareKnown;
        for (var gz = 0; gz < this.size; gz++) {
            for (var gx = 0; gx < this.size; gx++) {
                final var oldX = gx + shiftX;
                final var oldZ = gz + shiftZ;
                // Cells from outside the old grid come back false: unknown, not estimated, not
                // dirty.
                moved[gx + (gz * this.size)] = oldX >= 0 && oldZ >= 0 && oldX < this.size && oldZ < this.size && old[oldX + (oldZ * this.size)];
            }
        }
        this.spareKnown = old;
        return moved;
    }

    private int[] shifted(int[] old, int shiftX, int shiftZ) {
        final var moved = this.spare;
        for (var gz = 0; gz < this.size; gz++) {
            for (var gx = 0; gx < this.size; gx++) {
                final var oldX = gx + shiftX;
                final var oldZ = gz + shiftZ;
                // Cells from outside get 0: an empty column, hash 0 and change tick 0. Being
                // unknown, they are rehashed and resampled, and given LONG_AGO, on the next
                // update.
                moved[gx + (gz * this.size)] = oldX >= 0 && oldZ >= 0 && oldX < this.size && oldZ < this.size ? old[oldX + (oldZ * this.size)] : 0;
            }
        }
        this.spare = old;
        return moved;
    }

    /** Empties every cell and marks them unsampled. */
    public void clear() {
        // changeTick and turnHash stay as they are. With every cell unknown, the next update
        // rehashes each cell and sets its change tick afresh.
        Arrays.fill(this.lowBottom, 0);
        Arrays.fill(this.lowTop, 0);
        Arrays.fill(this.lowSteps, 0);
        Arrays.fill(this.highBottom, 0);
        Arrays.fill(this.highTop, 0);
        Arrays.fill(this.prevLowBottom, 0);
        Arrays.fill(this.prevLowTop, 0);
        Arrays.fill(this.prevHighBottom, 0);
        Arrays.fill(this.prevHighTop, 0);
        Arrays.fill(this.known, false);
        Arrays.fill(this.estimated, false);
        Arrays.fill(this.dirty, false);
        this.empty = true;
        this.generation++;
        this.version++;
    }

    public int size() {
        return this.size;
    }

    /** The sampled radius: the grid spans (2r+1)² cells. */
    public int radius() {
        return this.radius;
    }

    public int originX() {
        return this.originX;
    }

    public int originZ() {
        return this.originZ;
    }

    /** Bumped whenever the grid is resized or cleared. */
    public int generation() {
        return this.generation;
    }

    /** Whether the cell changed since the dirty set was last cleared; false outside the grid. */
    public boolean isDirty(int gx, int gz) {
        return gx >= 0 && gz >= 0 && gx < this.size && gz < this.size && this.dirty[gx + (gz * this.size)];
    }

    /** Drops the dirty set. */
    public void clearDirty() {
        Arrays.fill(this.dirty, false);
    }

    /** Bumped whenever an update changes anything or the field is cleared; re-read {@link #isEmpty} when it changes. */
    public int version() {
        return this.version;
    }

    public boolean isEmpty() {
        return this.empty;
    }

    /** Whether no cell shows a bar, counting the previous bars of cells still fading. */
    private boolean noneLeft() {
        for (var c = 0; c < this.lowTop.length; c++) {
            if (this.lowTop[c] > this.lowBottom[c] || this.highTop[c] > this.highBottom[c]) {
                return false;
            }
            // Previous bars count while a cell fades, so the field is not empty until the last
            // fade-out ends.
            final var fading = this.tick - this.changeTick[c] < CloudField.FADE_TICKS;
            if (fading && (this.prevLowTop[c] > this.prevLowBottom[c] || this.prevHighTop[c] > this.prevHighBottom[c])) {
                return false;
            }
        }
        return true;
    }

    /** The tick of the last update. */
    public long tick() {
        return this.tick;
    }

    /** Whether the cell's fade is still running; false outside the grid. */
    public boolean isFading(int gx, int gz) {
        return gx >= 0 && gz >= 0 && gx < this.size && gz < this.size
            && this.tick - this.changeTick[gx + (gz * this.size)] < CloudField.FADE_TICKS;
    }

    /** The cell's last change tick ({@code Integer.MIN_VALUE} = never changed). */
    public long changeTick(int gx, int gz) {
        return this.changeTick[gx + (gz * this.size)];
    }

    /** The layer's bars before the last change, shown while {@link #isFading}. */
    public int previousBase(Layer layer, int gx, int gz) {
        if (gx < 0 || gz < 0 || gx >= this.size || gz >= this.size) {
            return 0;
        }
        return (layer == Layer.LOW ? this.prevLowBottom : this.prevHighBottom)[gx + (gz * this.size)];
    }

    public int previousTop(Layer layer, int gx, int gz) {
        if (gx < 0 || gz < 0 || gx >= this.size || gz >= this.size) {
            return 0;
        }
        return (layer == Layer.LOW ? this.prevLowTop : this.prevHighTop)[gx + (gz * this.size)];
    }

    /** The lower of the previous and current tops while {@link #isFading}, otherwise the current top. */
    public int settledTop(Layer layer, int gx, int gz) {
        final var top = this.top(layer, gx, gz);
        // Example: a low top falling from 12 to 8 gives 8 while fading, the part both columns
        // share.
        return this.isFading(gx, gz) ? Math.min(top, this.previousTop(layer, gx, gz)) : top;
    }

    /** The higher of the previous and current bases while {@link #isFading}, otherwise the current base. */
    public int settledBase(Layer layer, int gx, int gz) {
        final var bottom = this.base(layer, gx, gz);
        return this.isFading(gx, gz) ? Math.max(bottom, this.previousBase(layer, gx, gz)) : bottom;
    }

    public boolean has(Layer layer, int gx, int gz) {
        return this.top(layer, gx, gz) > this.base(layer, gx, gz);
    }

    public int base(Layer layer, int gx, int gz) {
        if (gx < 0 || gz < 0 || gx >= this.size || gz >= this.size) {
            return 0;
        }
        return (layer == Layer.LOW ? this.lowBottom : this.highBottom)[gx + (gz * this.size)];
    }

    public int top(Layer layer, int gx, int gz) {
        if (gx < 0 || gz < 0 || gx >= this.size || gz >= this.size) {
            return 0;
        }
        return (layer == Layer.LOW ? this.lowTop : this.highTop)[gx + (gz * this.size)];
    }

    /** The number of cells carrying a bar of the layer. */
    public int count(Layer layer) {
        var n = 0;
        for (var gz = 0; gz < this.size; gz++) {
            for (var gx = 0; gx < this.size; gx++) {
                if (this.has(layer, gx, gz)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The lowest base of any low slab, or 0 when there is none. */
    public int lowestBase() {
        var lowest = Integer.MAX_VALUE;
        for (var c = 0; c < this.lowBottom.length; c++) {
            if (this.lowTop[c] > this.lowBottom[c]) {
                lowest = Math.min(lowest, this.lowBottom[c]);
            }
        }
        // 0 when no cell has a slab.
        return lowest == Integer.MAX_VALUE ? 0 : lowest;
    }
}
