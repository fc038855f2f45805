package org.belnedex.dsurround.effects.precipitation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.belnedex.dsurround.runtime.weather.Wind;

public final class PrecipitationField {

    static final byte RAIN = 0;
    static final byte SNOW = 1;
    static final byte DUST = 2;

    public static final int DEFAULT_RADIUS = 12;

    public static final int ABOVE = 16;
    public static final int BELOW = 8;

    static final float RAIN_SPEED_MIN = 0.45f;
    static final float RAIN_SPEED_RANGE = 0.85f;
    static final float RAIN_SIZE_BASE = 0.1f;
    static final float RAIN_SIZE_PER_LEVEL = 0.8f;
    static final float RAIN_SIZE_SPREAD = 0.25f;

    static final float SNOW_SPEED_MIN = 0.05f;
    static final float SNOW_SPEED_RANGE = 0.05f;
    static final float SNOW_SWAY = 0.03f;
    static final float SNOW_SWAY_RATE = 0.12f;

    static final float RAIN_WIND_RESPONSE = 0.35f;
    static final float SNOW_WIND_RESPONSE = 0.12f;
    static final float DUST_WIND_RESPONSE = 0.5f;

    static final float MIN_DRIFT = 0.85f;
    static final float DRIFT_RANGE = 0.3f;

    static final int RAIN_FADE_IN = 3;
    static final int SNOW_FADE_IN = 15;

    static final float DUST_SHARE = 0.25f;
    static final float DUST_MIN_LIFT = 0.4f;
    static final float DUST_HEIGHT = 5f;
    static final float DUST_CLIMB = 1.5f;

    static final float DUST_LOOKAHEAD_TICKS = 6f;
    static final float DUST_LOOKAHEAD_CLIMB = 3f;
    static final float DUST_RISE_RATE = 0.3f;
    static final float DUST_MAX_CLIMB = 1f;
    static final float DUST_MIN_RISE = 0.05f;

    static final float DUST_TURBULENCE_HEIGHT = 0.25f;
    static final float DUST_TURBULENCE_RATE = 0.15f;

    static final int DUST_MIN_LIFETIME = 60;
    static final int DUST_LIFETIME_RANGE = 80;
    static final int DUST_FADE = 20;

    static final float COVER_DRAG = 0.85f;
    static final int RAIN_COVER_TICKS = 8;
    static final int SNOW_COVER_TICKS = 40;
    static final int DUST_COVER_TICKS = 30;

    public static final int MAX_LANDINGS = 128;

    private static final byte TAKE_COVER = 0;
    private static final byte DRIFT = 1;

    private final int capacity;

    private final int radius;

    private final float radiusSquared;

    private final int maxSpawnPerTick;

    private final PrecipitationColumns columns;

    private Drops drops;
    private Drops next;

    private final int maxLandings;

    private final double[] landingX;
    private final double[] landingZ;
    private final int[] landingGround;
    private final float[] landingSize;
    private final byte[] landingKind;
    private final float[] landingVariant;
    private final int[] landingLight;
    private final boolean[] landingBlownIn;

    private final float[] landingY;
    private final float[] landingMotionX;
    private final float[] landingMotionY;
    private final float[] landingMotionZ;
    private int landings;

    private final int[] questionDrop;
    private final byte[] questionKind;
    private final int[] questionGround;
    private int questions;
    private double stepCameraY;

    private CompletableFuture<Void> step;

    public PrecipitationField(final int capacity) {
        this(capacity, DEFAULT_RADIUS);
    }

    public PrecipitationField(int capacity, int radius) {
        this.capacity = capacity;
        this.radius = radius;
        this.radiusSquared = radius * radius;
        this.columns = new PrecipitationColumns(radius);
        // The landing budget is given at the default radius and scaled by the area of the disk.
        this.maxLandings = forArea(MAX_LANDINGS, radius);
        this.landingX = new double[this.maxLandings];
        this.landingZ = new double[this.maxLandings];
        this.landingGround = new int[this.maxLandings];
        this.landingSize = new float[this.maxLandings];
        this.landingKind = new byte[this.maxLandings];
        this.landingVariant = new float[this.maxLandings];
        this.landingLight = new int[this.maxLandings];
        this.landingBlownIn = new boolean[this.maxLandings];
        this.landingY = new float[this.maxLandings];
        this.landingMotionX = new float[this.maxLandings];
        this.landingMotionY = new float[this.maxLandings];
        this.landingMotionZ = new float[this.maxLandings];
        // At least one drop may spawn per tick, even for a capacity below 4.
        this.maxSpawnPerTick = Math.max(1, capacity / 4);
        this.drops = new Drops(capacity);
        this.next = new Drops(capacity);
        this.questionDrop = new int[capacity];
        this.questionKind = new byte[capacity];
        this.questionGround = new int[capacity];
    }

    public int capacity() {
        return this.capacity;
    }

    public int maxLandings() {
        return this.maxLandings;
    }

    public static int forArea(int atDefaultRange, int radius) {
        // Example: radius 24 doubles the scale and quadruples the count, so 128 becomes 512.
        // Radius 6 gives 32. The result is never below 1.
        var scale = radius / (float) DEFAULT_RADIUS;
        return Math.max(1, Math.round(atDefaultRange * scale * scale));
    }

    public int radius() {
        return this.radius;
    }

    Drops drops() {
        return this.drops;
    }

    public int count() {
        return this.drops.count;
    }

    public int dustCount() {
        return this.drops.dustCount;
    }

    public void clear() {
        // Any running step is waited out first so it cannot write into the buffers being cleared.
        this.abandon();
        this.drops.clear();
        this.next.clear();
        this.landings = 0;
        this.columns.invalidate();
    }

    /**
     * True when there is no weather to fall and no drop left.
     */
    public boolean isIdle(float rainLevel) {
        return rainLevel <= 0 && this.drops.count == 0;
    }

    /**
     * Skips a tick: abandons any running step, clears the landings and invalidates the columns.
     * The drops are kept as they are.
     */
    public void idle() {
        this.abandon();
        this.landings = 0;
        this.columns.invalidate();
    }

    public int regionalDustColor() {
        // -1 when the columns hold no dust share.
        return this.columns.dustShare() > 0 ? this.columns.regionalDustColor() : -1;
    }

    public boolean isDustAt(double x, double z) {
        var column = this.columns.index(x, z);
        return column >= 0 && this.columns.kind(column) == PrecipitationKind.DUST;
    }

    // Landings recorded by the last step.

    public int landings() {
        return this.landings;
    }

    public double landingX(int i) {
        return this.landingX[i];
    }

    public double landingZ(int i) {
        return this.landingZ[i];
    }

    public int landingGround(int i) {
        return this.landingGround[i];
    }


    public float landingSize(int i) {
        return this.landingSize[i];
    }

    public boolean landingIsSnow(int i) {
        return this.landingKind[i] == SNOW;
    }

    public float landingVariant(int i) {
        return this.landingVariant[i];
    }

    public int landingLight(int i) {
        return this.landingLight[i];
    }

    public boolean landingBlownIn(int i) {
        return this.landingBlownIn[i];
    }

    public float landingY(int i) {
        return this.landingY[i];
    }

    public float landingMotionX(int i) {
        return this.landingMotionX[i];
    }

    public float landingMotionY(int i) {
        return this.landingMotionY[i];
    }

    public float landingMotionZ(int i) {
        return this.landingMotionZ[i];
    }

    /**
     * Runs the whole tick in one pass: compute, read the terrain it asked about, and apply the
     * answers to the drops on hand.
     */
    public void tick(IColumnSource source, double cameraX, double cameraY, double cameraZ,
                     float rainLevel, float density, Wind wind, RandomSource random) {

        // Runnable::run makes the step run synchronously on the calling thread before finish().
        this.start(source, cameraX, cameraY, cameraZ, rainLevel, density, wind, random, Runnable::run);
        this.finish(source);
    }


    /**
     * Snapshots the columns and the wind around the camera and sets the step running on the
     * executor. The step reads only these snapshots, not the world.
     */
    public void start(
            IColumnSource source,
            double cameraX,
            double cameraY,
            double cameraZ,
            float rainLevel,
            float density,
            Wind wind,
            RandomSource random,
            Executor executor) {
        // Only one step may run at a time. It writes into next, landings and questions, and
        // finish() or abandon() must collect it before those are read again.
        if (this.step != null) {
            throw new IllegalStateException("A step is under way");
        }
        // The columns are refreshed before the step is handed to the executor, so the step only
        // sees this tick's snapshot.
        this.columns.refresh(source, Mth.floor(cameraX), Mth.floor(cameraY), Mth.floor(cameraZ));
        var now = wind.snapshot();
        this.step = CompletableFuture.runAsync(() ->
                this.step(cameraX, cameraY, cameraZ, rainLevel, density, now, random), executor);
    }

    /**
     * Waits for the background step and applies the answers it asked for. False when no step was
     * under way.
     */
    public boolean finish(IColumnSource source) {
        var running = this.step;
        if (running == null) {
            return false;
        }
        // Cleared before the join, so a failed step still leaves the field ready for the next
        // start().
        this.step = null;
        try {
            running.join();
        } catch (CompletionException e) {
            // A failed step is written off: its questions and landings are dropped and the
            // buffers are not swapped.
            this.questions = 0;
            this.landings = 0;
            // The cause is unwrapped so callers see the step's own exception, not the
            // CompletionException.
            if (e.getCause() instanceof RuntimeException failure) {
                throw failure;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e;
        }
        var to = this.next;
        // Answered from the last question down. Question indices rise in the order they were
        // asked, and remove() fills a freed slot from the end of the buffer, so going backwards
        // only ever moves a drop that has no pending question. Going forwards could move an
        // asked-about drop to a slot already answered.
        for (var q = this.questions - 1; q >= 0; q--) {
            this.answer(source, to, this.questionDrop[q], this.questionKind[q], this.questionGround[q]);
        }
        this.questions = 0;
        this.next = this.drops;
        this.drops = to;
        return true;
    }

    public boolean isStepping() {
        return this.step != null;
    }

    /**
     * Waits out a step that will not be applied and drops its questions.
     */
    private void abandon() {
        var running = this.step;
        if (running == null) {
            return;
        }
        this.step = null;
        try {
            running.join();
        } catch (CompletionException ignored) {
        }
        // Landings are not cleared here. idle() and clear() reset them themselves.
        this.questions = 0;
    }

    /**
     * The tick's compute pass: moves every drop into the spare buffer and spawns what should exist
     * this tick, without reading the world. Questions about the world are recorded, to be answered
     * together in {@link #finish}.
     */
    private void step(double cameraX, double cameraY, double cameraZ, float rainLevel,
                      float density, Wind.Snapshot wind, RandomSource random) {
        this.landings = 0;
        this.questions = 0;
        this.stepCameraY = cameraY;
        this.move(this.drops, this.next, cameraX, cameraY, cameraZ, wind);
        this.spawn(this.next, cameraX, cameraY, cameraZ, rainLevel, density, wind, random);
    }

    private void move(Drops from, Drops to, double cameraX, double cameraY, double cameraZ, Wind.Snapshot wind) {
        // The live positions of the old buffer become the prev slots of the new one, which keeps
        // interpolation across the swap.
        to.copyAllOf(from);
        to.count = from.count;
        // Recounted from the survivors below.
        to.dustCount = 0;
        var j = 0;
        // Swap-remove: a dropped entry is overwritten by the last one, and j is not advanced, so
        // the moved-in drop is handled in the same pass. Drops not yet visited sit at the end, so
        // an index already handed to ask() is never moved here.
        while (j < to.count) {
            var response = switch (to.kind[j]) {
                case SNOW -> SNOW_WIND_RESPONSE;
                case DUST -> DUST_WIND_RESPONSE;
                default -> RAIN_WIND_RESPONSE;
            };
            // A covered drop ignores the wind and its own wind decays by COVER_DRAG each tick.
            if (to.covered[j] > 0) {
                to.windX[j] *= COVER_DRAG;
                to.windZ[j] *= COVER_DRAG;
            } else {
                var carried = windAt(wind,
                        (float) (to.x[j] - cameraX),
                        (float) (to.z[j] - cameraZ))
                        * to.drift[j];
                // Each tick the drop closes RAIN/SNOW/DUST_WIND_RESPONSE of the gap to the local
                // wind. Example: rain closes 35% of the gap.
                to.windX[j] += (wind.x() * carried - to.windX[j]) * response;
                to.windZ[j] += (wind.z() * carried - to.windZ[j]) * response;
            }
            to.x[j] += to.windX[j];
            to.z[j] += to.windZ[j];
            to.age[j]++;

            var keep = to.kind[j] == DUST
                    ? this.moveDust(to, j, cameraX, cameraY, cameraZ)
                    : this.fall(to, j, cameraX, cameraY, cameraZ);
            if (keep) {
                if (to.kind[j] == DUST) {
                    to.dustCount++;
                }
                j++;
            } else if (j != --to.count) {
                to.copyTo(to.count, to, j);
            }
        }
    }

    private boolean fall(Drops d, int i, double cameraX, double cameraY, double cameraZ) {
        d.y[i] -= d.speed[i];
        if (d.kind[i] == SNOW) {
            d.phase[i] += SNOW_SWAY_RATE;
            // The spin is refreshed before the phase is used for sway.
            turned(d, i);
            d.x[i] += Mth.sin(d.phase[i]) * SNOW_SWAY;
            d.z[i] += Mth.cos(d.phase[i] * 0.7f) * SNOW_SWAY;
        }

        // Negative when the drop left the disk or the columns have no entry there.
        var column = this.inCylinder(d, i, cameraX, cameraZ);
        if (column < 0) {
            return false;
        }

        if (d.covered[i] > 0) {
            return this.ask(i, DRIFT, 0);
        }

        var what = this.columns.kind(column);
        if (what != PrecipitationKind.RAIN && what != PrecipitationKind.SNOW) {
            return false;
        }
        var ground = this.columns.ground(column);

        if (d.y[i] <= ground) {
            // The drop was already at or under the ground last tick, so it is under something. It
            // is kept only when it crossed into another column, and that column is asked about.
            if (d.prevY[i] <= ground) {
                // Already below the ground last tick: only a move into another column is asked about
                return movedColumn(d, i) && this.ask(i, TAKE_COVER, ground);
            }

            if (d.kind[i] == RAIN) {
                this.landed(d.x[i], d.z[i], ground, rainSize(d, i), RAIN, 0f, 0);
            } else {
                // The variant is where the drift roll fell in its range. The light is the one
                // stored on the previous tick.
                this.landed(d.x[i], d.z[i], ground, snowSize(d, i), SNOW, (d.drift[i] - MIN_DRIFT) / DRIFT_RANGE, d.light[i]);
            }
            return false;
        } else if (d.y[i] <= cameraY - BELOW) {
            return false;
        }

        d.light[i] = this.columns.light(column);
        return true;
    }

    private boolean moveDust(Drops d, int i, double cameraX, double cameraY, double cameraZ) {
        var before = Mth.sin(d.phase[i]);
        d.phase[i] += DUST_TURBULENCE_RATE;
        turned(d, i);
        // Only the change in the sine is added, so the offsets telescope. The turbulence keeps the
        // dust within DUST_TURBULENCE_HEIGHT of its base height instead of adding up over time.
        d.y[i] += (Mth.sin(d.phase[i]) - before) * DUST_TURBULENCE_HEIGHT;

        var column = this.inCylinder(d, i, cameraX, cameraZ);
        if (column < 0 || d.age[i] >= d.lifetime[i]) {
            return false;
        }

        if (d.covered[i] > 0) {
            return this.ask(i, DRIFT, 0);
        }

        if (this.columns.kind(column) != PrecipitationKind.DUST) {
            // Outside dust columns the remaining life is cut to at most DUST_FADE ticks, so the
            // particle fades out instead of vanishing. min() never lengthens it.
            d.lifetime[i] = Math.min(
                    d.lifetime[i],
                    d.age[i] + DUST_FADE);
        }

        var floor = this.columns.ground(column) + DUST_MIN_LIFT;
        // Too far below the ground to climb: ask about the new column, or drop it.
        if (floor - d.y[i] > DUST_CLIMB) {
            // ground is passed as 0 because dust never lands, so answer() does not use it.
            return this.movedColumn(d, i) && this.ask(i, TAKE_COVER, 0);
        }

        // groundAhead() is negative infinity when no dust lies ahead, so the target falls back to
        // the floor. A dune front raises it by at most DUST_LOOKAHEAD_CLIMB.
        var target = Math.max(floor,
                Math.min(this.groundAhead(d, i),
                        floor + DUST_LOOKAHEAD_CLIMB));
        if (d.y[i] < target) {
            var along = Mth.sqrt(d.windX[i] * d.windX[i] + d.windZ[i] * d.windZ[i]);
            // The rise is the smaller of 30% of the gap and the wind speed, with DUST_MIN_RISE as
            // a floor. Example: a gap of 2 at a wind of 0.2 rises 0.2 this tick, not 0.6.
            d.y[i] += Math.min(
                    (target - d.y[i]) * DUST_RISE_RATE,
                    Math.max(
                            along * DUST_MAX_CLIMB,
                            DUST_MIN_RISE));
        }

        if (d.y[i] <= cameraY - BELOW || d.y[i] > cameraY + ABOVE) {
            return false;
        }

        d.light[i] = this.columns.light(column);
        return true;
    }

    /**
     * Looks down-wind for dust whose ground is higher than under the drop - a dune front worth
     * climbing before the wave reaches it.
     */
    private float groundAhead(Drops d, int i) {
        var ahead = this.columns.index(
                d.x[i] + d.windX[i] * DUST_LOOKAHEAD_TICKS,
                d.z[i] + d.windZ[i] * DUST_LOOKAHEAD_TICKS);
        if (ahead >= 0 && this.columns.kind(ahead) == PrecipitationKind.DUST) {
            return this.columns.ground(ahead) + DUST_MIN_LIFT;
        }
        return Float.NEGATIVE_INFINITY;
    }

    private int inCylinder(Drops d, int i, double cameraX, double cameraZ) {
        var dx = (float) (d.x[i] - cameraX);
        var dz = (float) (d.z[i] - cameraZ);
        if (dx * dx + dz * dz > this.radiusSquared) {
            return -1;
        }
        return this.columns.index(d.x[i], d.z[i]);
    }

    /**
     * Did the drop cross a block boundary this step?
     */
    private static boolean movedColumn(Drops d, int i) {
        return (Mth.floor(d.prevX[i]) != Mth.floor(d.x[i])
                || Mth.floor(d.prevZ[i]) != Mth.floor(d.z[i]));
    }

    /**
     * The gust factor depends on the distance along the wind direction from the camera.
     */
    private static float windAt(Wind.Snapshot wind, float dx, float dz) {
        return wind.gustFactor(dx * wind.directionX() + dz * wind.directionZ());
    }

    /**
     * Each drop asks at most once per step, and ask() returns true so the caller keeps it. At most
     * count questions are recorded, which fits the capacity-sized arrays.
     */
    private boolean ask(int drop, byte question, int ground) {
        this.questionDrop[this.questions] = drop;
        this.questionKind[this.questions] = question;
        this.questionGround[this.questions] = ground;
        this.questions++;
        return true;
    }

    /**
     * Receives the answer to one question: either the drop takes cover or drifts on under it, or it
     * runs into a solid block and is taken out of the scene. Runs between the compute passes, so it
     * is free to read the world.
     */
    private void answer(IColumnSource source, Drops d, int i, byte question, int ground) {
        var bx = Mth.floor(d.x[i]);
        // The block is taken at the drop's position after this tick's move.
        var by = Mth.floor(d.y[i]);
        var bz = Mth.floor(d.z[i]);
        // Dust never lands: it is only removed.
        var lands = d.kind[i] != DUST;

        if (question == TAKE_COVER) {
            if (source.isOpen(bx, by, bz)) {
                d.covered[i] = 1;
                d.light[i] = source.light(bx, by, bz);
            } else {
                // Not open: a falling drop lands where it was last tick.
                if (lands) {
                    this.followedOn(d, i, ground);
                }
                this.remove(d, i);
            }
            return;
        }

        // A covered drop drifting on: it lasts while open, in range and within its cover ticks
        if (!source.isOpen(bx, by, bz)) {
            if (lands) {
                // Under cover, the block the drop now sits in stands in for the ground height of
                // the landing.
                this.followedOn(d, i, by);
            }
            this.remove(d, i);
        } else if (++d.covered[i] <= coverTicks(d.kind[i])
                && !(d.y[i] <= this.stepCameraY - BELOW)
                && !(d.y[i] > this.stepCameraY + ABOVE)) {
            d.light[i] = source.light(bx, by, bz);
        } else {
            this.remove(d, i);
        }
    }

    private void spawn(Drops d, double cameraX, double cameraY, double cameraZ,
                       float rainLevel, float density, Wind.Snapshot wind, RandomSource random) {
        var level = Mth.clamp(rainLevel, 0f, 1f) * Mth.clamp(density, 0f, 1f);
        var fallingWanted = (int) (capacity * level * columns.fallingShare());
        // Example: capacity 4000, full rain and density, and both shares at 1 want 4000 falling
        // drops and 1000 dust.
        var dustWanted = (int) (capacity * DUST_SHARE * level * columns.dustShare());
        var fallingNeeded = Math.max(0, fallingWanted - (d.count - d.dustCount));
        var dustNeeded = Math.max(0, dustWanted - d.dustCount);
        var toAdd = Math.min(
                Math.min(fallingNeeded + dustNeeded, this.capacity - d.count),
                this.maxSpawnPerTick);

        // Spawn positions are uniform over the disk: a uniform angle, and a radius from the square
        // root of a uniform draw. Up to twice as many tries as drops wanted are made.
        int tries = toAdd * 2;
        while (tries-- > 0 && toAdd > 0) {
            var angle = random.nextFloat() * Mth.TWO_PI;
            // The square root makes the spawn density uniform over the area. A uniform radius
            // would crowd the center.
            var r = this.radius * Mth.sqrt(random.nextFloat());
            var px = cameraX + Mth.cos(angle) * r;
            var pz = cameraZ + Mth.sin(angle) * r;

            var column = this.columns.index(px, pz);
            if (column < 0) {
                continue;
            }
            var what = this.columns.kind(column);
            if (what == PrecipitationKind.NONE) {
                continue;
            }

            double py;
            if (what == PrecipitationKind.DUST) {
                // A quadratic skew keeps most of the swarm down near the ground.
                if (d.dustCount >= dustWanted) {
                    continue;
                }
                var h = random.nextFloat();
                py = this.columns.ground(column) + DUST_MIN_LIFT + DUST_HEIGHT * h * h;
                if (py <= cameraY - BELOW || py > cameraY + ABOVE) {
                    continue;
                }
            } else {
                if (d.count - d.dustCount >= fallingWanted) {
                    continue;
                }
                // Drawn inside the vertical band that is kept.
                var top = cameraY + ABOVE;
                var floor = Math.max(this.columns.ground(column), cameraY - BELOW);
                // The ground is at or above the top of the band, so no height in this column would
                // be kept.
                if (floor >= top) {
                    continue;
                }
                py = floor + random.nextFloat() * (top - floor);
            }

            if (what == PrecipitationKind.RAIN && random.nextFloat() < this.columns.snowShare(column)) {
                what = PrecipitationKind.SNOW;
            }
            var i = d.count++;
            d.prevX[i] = d.x[i] = px;
            // prev is set equal to the live position so the first frame does not interpolate from
            // a stale slot.
            d.prevY[i] = d.y[i] = (float) py;
            d.prevZ[i] = d.z[i] = pz;
            switch (what) {
                case SNOW -> {
                    d.kind[i] = SNOW;
                    d.speed[i] = SNOW_SPEED_MIN + random.nextFloat() * SNOW_SPEED_RANGE;
                }
                case DUST -> {
                    d.kind[i] = DUST;
                    d.speed[i] = 0f;
                    d.lifetime[i] = DUST_MIN_LIFETIME + random.nextInt(DUST_LIFETIME_RANGE);
                    d.color[i] = this.columns.dustColorAt(column);
                    d.dustCount++;
                }
                default -> {
                    d.kind[i] = RAIN;
                    // The speed is a linear function of the rolled size, so rainSize() can invert
                    // it. Example: size 0.5 gives speed 0.45 + 0.5 * 0.85 = 0.875.
                    d.speed[i] = RAIN_SPEED_MIN + rainDropSize(rainLevel, random) * RAIN_SPEED_RANGE;
                }
            }

            // Every drop takes its own share of the wind.
            d.drift[i] = MIN_DRIFT + random.nextFloat() * DRIFT_RANGE;
            var carried = windAt(wind,
                    (float) (px - cameraX),
                    (float) (pz - cameraZ))
                    * d.drift[i];
            d.windX[i] = wind.x() * carried;
            d.windZ[i] = wind.z() * carried;

            d.phase[i] = random.nextFloat() * Mth.TWO_PI;
            turned(d, i);
            d.thinning[i] = random.nextFloat();
            d.age[i] = 0;
            d.covered[i] = 0;
            d.light[i] = this.columns.light(column);
            toAdd--;
        }
    }

    /**
     * The size one rain streak is drawn at: a common drop base, a weather-dependent addition, and
     * some per-drop spread on top.
     */
    static float rainDropSize(float rainLevel, RandomSource random) {
        var center = RAIN_SIZE_BASE + RAIN_SIZE_PER_LEVEL * Mth.clamp(rainLevel, 0f, 1f);
        // Two uniform draws summed give a triangular spread of up to ±0.25 around the center.
        // Example: at full rain the center is 0.9, and the result is clamped to 1.
        var spread = (random.nextFloat() + random.nextFloat() - 1f) * RAIN_SIZE_SPREAD;
        return Mth.clamp(center + spread, 0f, 1f);
    }

    /**
     * Recovers what the rolled size was from the stored speed alone - it is a pure function of it,
     * so the drop never has to carry a second copy.
     */
    float rainSize(int i) {
        return rainSize(this.drops, i);
    }

    private static float rainSize(Drops d, int i) {
        // Inverts the speed formula in spawn(). Example: speed 0.875 gives (0.875 - 0.45) / 0.85 =
        // 0.5.
        return Mth.clamp((d.speed[i] - RAIN_SPEED_MIN) / RAIN_SPEED_RANGE, 0f, 1f);
    }

    private void followedOn(Drops d, int i, int ground) {
        var landed = d.kind[i] == RAIN
                ? this.landed(d.prevX[i], d.prevZ[i], ground, rainSize(d, i), RAIN, 0f, 0)
                : this.landed(d.prevX[i], d.prevZ[i], ground, snowSize(d, i), SNOW, (d.drift[i] - MIN_DRIFT) / DRIFT_RANGE, d.light[i]);
        if (!landed) {
            return;
        }
        // The entry just recorded by landed() is the last one.
        var at = this.landings - 1;
        this.landingBlownIn[at] = true;
        this.landingY[at] = d.prevY[i];
        // The motion is the drop's move over this tick.
        this.landingMotionX[at] = (float) (d.x[i] - d.prevX[i]);
        this.landingMotionY[at] = d.y[i] - d.prevY[i];
        this.landingMotionZ[at] = (float) (d.z[i] - d.prevZ[i]);
    }

    static int coverTicks(byte kind) {
        return switch (kind) {
            case SNOW -> SNOW_COVER_TICKS;
            case DUST -> DUST_COVER_TICKS;
            default -> RAIN_COVER_TICKS;
        };
    }

    private boolean landed(double x, double z, int ground, float size, byte kind, float variant, int light) {
        // When the buffer is full, further landings this step are dropped and false is returned.
        if (this.landings == this.maxLandings) {
            return false;
        }
        this.landingX[this.landings] = x;
        this.landingZ[this.landings] = z;
        this.landingGround[this.landings] = ground;
        this.landingSize[this.landings] = size;
        this.landingKind[this.landings] = kind;
        this.landingVariant[this.landings] = variant;
        this.landingLight[this.landings] = light;
        // Reset here because the slots are reused each step. followedOn() sets it after a
        // successful record.
        this.landingBlownIn[this.landings] = false;
        this.landings++;
        return true;
    }

    private static void turned(Drops d, int i) {
        // Dust spins slower than rain and snow.
        var spin = d.phase[i] * (d.kind[i] == DUST ? 0.1f : 0.25f);
        d.spinCos[i] = Mth.cos(spin);
        d.spinSin[i] = Mth.sin(spin);
    }

    private void remove(Drops d, int i) {
        if (d.kind[i] == DUST) {
            d.dustCount--;
        }
        var last = --d.count;
        if (i != last) {
            // Swap-remove: the last drop fills slot i, and dustCount was already adjusted for the
            // removed drop.
            d.copyTo(last, d, i);
        }
    }

    /**
     * The size of one snowflake, recovered from the stored speed the way {@link #rainSize} does: it
     * is a pure function of that speed, so the drop never carried a second copy. Squared.
     */
    float snowSize(int i) {
        return snowSize(this.drops, i);
    }

    private static float snowSize(Drops d, int i) {
        // The snow speed roll is uniform in [0, 1) over SNOW_SPEED_RANGE, so this recovers the
        // roll. Example: speed 0.075 gives 0.5, and the squared size is 0.25.
        var size = Mth.clamp((d.speed[i] - SNOW_SPEED_MIN) / SNOW_SPEED_RANGE, 0f, 1f);
        return size * size;
    }

    /**
     * The particle's size multiplier, recovered from the drift roll like {@link #variant}.
     */
    float dustSize(int i) {
        return Mth.clamp((this.drops.drift[i] - MIN_DRIFT) / DRIFT_RANGE, 0f, 1f);
    }

    /**
     * Which shape of a variant sheet the drop flies, recovered from the roll that made its drift -
     * the same trick that keeps {@link #rainSize} off the drop itself: where the drift fell in its
     * range, scaled onto the sheet it is this drop's tile.
     */
    int variant(int i, int variants) {
        // drift lies in [MIN_DRIFT, MIN_DRIFT + DRIFT_RANGE), so the fraction is in [0, 1).
        // Example: drift 1.0 with 4 variants picks 2. The clamp keeps float rounding at the top
        // end in range.
        var picked = (int) ((this.drops.drift[i] - MIN_DRIFT) / DRIFT_RANGE * variants);
        return Mth.clamp(picked, 0, variants - 1);
    }

    float fade(int i, float partialTick) {
        final var d = this.drops;
        final var age = d.age[i] + partialTick;
        var fade = switch (d.kind[i]) {
            case SNOW -> Math.min(1f, age / SNOW_FADE_IN);
            // Dust fades at both ends of its life.
            case DUST -> Mth.clamp(Math.min(age, d.lifetime[i] - age) / DUST_FADE, 0f, 1f);
            default -> Math.min(1f, age / RAIN_FADE_IN);
        };
        if (d.covered[i] > 0) {
            // covered - 1 makes the fade start at 1 on the first covered tick. Example: rain at
            // covered 5 with partialTick 0.5 gives 1 - 4.5 / 8 = 0.4375.
            fade *= coverFade(d.covered[i] - 1 + partialTick, coverTicks(d.kind[i]));
        }
        return fade;
    }

    /**
     * The fade of a covered drop: full opacity at the start of its cover, nothing by the last tick.
     */
    static float coverFade(float ticks, int lasts) {
        return Mth.clamp(1f - ticks / lasts, 0f, 1f);
    }

    /**
     * The per-particle arrays: a previous slot for interpolation, a live slot for this tick, and
     * the stored attributes. The size is recovered from the speed and the variant from the drift
     * roll; the trigonometric arrays are derived from the phase.
     */
    static final class Drops {
        final double[] x, z, prevX, prevZ;
        final float[] y, prevY, speed, windX, windZ, drift, phase, spinCos, spinSin, thinning;
        final int[] age, covered, light, color, lifetime;
        final byte[] kind;
        int count;
        int dustCount;

        Drops(int capacity) {
            this.x = new double[capacity];
            this.y = new float[capacity];
            this.z = new double[capacity];
            this.prevX = new double[capacity];
            this.prevY = new float[capacity];
            this.prevZ = new double[capacity];
            this.speed = new float[capacity];
            this.windX = new float[capacity];
            this.windZ = new float[capacity];
            this.drift = new float[capacity];
            this.phase = new float[capacity];
            this.spinCos = new float[capacity];
            this.spinSin = new float[capacity];
            this.thinning = new float[capacity];
            this.age = new int[capacity];
            this.covered = new int[capacity];
            this.light = new int[capacity];
            this.kind = new byte[capacity];
            this.color = new int[capacity];
            this.lifetime = new int[capacity];
        }

        void clear() {
            this.count = 0;
            this.dustCount = 0;
        }

        void copyAllOf(Drops from) {
            var n = from.count;
            // The source positions go into both prev and live slots, so move() starts from where
            // each drop was last tick.
            System.arraycopy(from.x, 0, this.prevX, 0, n);
            System.arraycopy(from.y, 0, this.prevY, 0, n);
            System.arraycopy(from.z, 0, this.prevZ, 0, n);
            System.arraycopy(from.x, 0, this.x, 0, n);
            System.arraycopy(from.y, 0, this.y, 0, n);
            System.arraycopy(from.z, 0, this.z, 0, n);
            System.arraycopy(from.speed, 0, this.speed, 0, n);
            System.arraycopy(from.windX, 0, this.windX, 0, n);
            System.arraycopy(from.windZ, 0, this.windZ, 0, n);
            System.arraycopy(from.drift, 0, this.drift, 0, n);
            System.arraycopy(from.phase, 0, this.phase, 0, n);
            System.arraycopy(from.spinCos, 0, this.spinCos, 0, n);
            System.arraycopy(from.spinSin, 0, this.spinSin, 0, n);
            System.arraycopy(from.thinning, 0, this.thinning, 0, n);
            System.arraycopy(from.age, 0, this.age, 0, n);
            System.arraycopy(from.covered, 0, this.covered, 0, n);
            System.arraycopy(from.light, 0, this.light, 0, n);
            System.arraycopy(from.kind, 0, this.kind, 0, n);
            System.arraycopy(from.color, 0, this.color, 0, n);
            System.arraycopy(from.lifetime, 0, this.lifetime, 0, n);
        }

        void copyTo(int i, Drops to, int at) {
            to.prevX[at] = this.prevX[i];
            to.prevY[at] = this.prevY[i];
            to.prevZ[at] = this.prevZ[i];
            to.x[at] = this.x[i];
            to.y[at] = this.y[i];
            to.z[at] = this.z[i];
            to.speed[at] = this.speed[i];
            to.windX[at] = this.windX[i];
            to.windZ[at] = this.windZ[i];
            to.drift[at] = this.drift[i];
            to.phase[at] = this.phase[i];
            to.spinCos[at] = this.spinCos[i];
            to.spinSin[at] = this.spinSin[i];
            to.thinning[at] = this.thinning[i];
            to.age[at] = this.age[i];
            to.covered[at] = this.covered[i];
            to.light[at] = this.light[i];
            to.kind[at] = this.kind[i];
            to.color[at] = this.color[i];
            to.lifetime[at] = this.lifetime[i];
        }
    }
}
