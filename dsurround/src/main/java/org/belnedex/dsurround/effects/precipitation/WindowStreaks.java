package org.belnedex.dsurround.effects.precipitation;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Rain streaks running down a block face: a bead holds, runs a short way, holds
 * again, and leaves a trail above it that slowly dries. At the bottom it either
 * drips off or fades out. Stored as parallel arrays and removed by swapping in
 * the last one.
 */
public final class WindowStreaks {

    /** Hard age bound, in ticks. */
    static final int MAX_LIFETIME = 300;

    /** Ticks for a streak to fade in. */
    static final int FADE_IN = 3;
    /** Ticks for a streak to fade out once it rests at the bottom. */
    static final int FADE_OUT = 10;

    /** Ticks a fresh bead holds before its first run; smaller beads hold longer. */
    static final int FIRST_PAUSE_MIN = 10;
    /**
     * First pause is 10, plus up to 10 more for small beads (truncated), plus 0..29. A size 0 bead
     * waits 20 to 49 ticks.
     */
    static final int FIRST_PAUSE_RANGE = 30;
    /** Ticks a bead holds between runs. */
    static final int PAUSE_MIN = 4;
    static final int PAUSE_RANGE = 26;
    /** Distance in blocks of a single run, and its random range. */
    static final float RUN_MIN = 0.08F;
    /**
     * A run is 0.08 to just under 0.48 blocks. At RUN_SPEED a 0.4 run takes 5 ticks.
     */
    static final float RUN_RANGE = 0.4F;
    /** Blocks per tick a bead runs once it has started. */
    static final float RUN_SPEED = 0.08F;

    /** Blocks per tick the top of the trail drops towards the bead. */
    static final float TRAIL_DRY = 0.01F;

    /** Lift off the face along its normal, and its random range. */
    static final float LIFT = 0.008F;
    static final float LIFT_RANGE = 0.004F;

    private final int capacity;

    /**
     * Parallel arrays indexed by streak, and only the first count entries are live. prevY and
     * prevTrailTop hold the values from before the latest tick.
     */
    final double[] x;
    final double[] z;
    final float[] y;
    final float[] prevY;
    final float[] bottom;
    final float[] trailTop;
    final float[] prevTrailTop;
    final float[] runLeft;
    final int[] pause;
    final float[] size;
    final int[] age;
    final int[] lifetime;
    final int[] light;
    final byte[] face;
    final boolean[] dripsOff;

    int count;

    public WindowStreaks(final int capacity) {
        this.capacity = capacity;
        this.x = new double[capacity];
        this.z = new double[capacity];
        this.y = new float[capacity];
        this.prevY = new float[capacity];
        this.bottom = new float[capacity];
        this.trailTop = new float[capacity];
        this.prevTrailTop = new float[capacity];
        this.runLeft = new float[capacity];
        this.pause = new int[capacity];
        this.size = new float[capacity];
        this.age = new int[capacity];
        this.lifetime = new int[capacity];
        this.light = new int[capacity];
        this.face = new byte[capacity];
        this.dripsOff = new boolean[capacity];
    }

    public int count() {
        return this.count;
    }

    public void clear() {
        this.count = 0;
    }

    /** Seeds a streak at a drop's hit point, running down to {@code bottom}. */
    public void add(final double x, final double y, final double z, final byte face, final double bottom,
            final boolean dripsOff, final float size, final int light, final RandomSource random) {
        // When full, the new streak is dropped and no existing one is replaced.
        if (this.count == this.capacity) {
            return;
        }
        var i = this.count++;
        var lift = LIFT + random.nextFloat() * LIFT_RANGE;
        this.x[i] = x + SnowFlecks.normalX(face) * lift;
        this.z[i] = z + SnowFlecks.normalZ(face) * lift;
        // Previous and current values start equal, so they agree before the first tick.
        this.y[i] = this.prevY[i] = (float) y;
        this.trailTop[i] = this.prevTrailTop[i] = (float) y;
        // The bottom is never above the starting point.
        this.bottom[i] = (float) Math.min(bottom, y);
        this.face[i] = face;
        this.dripsOff[i] = dripsOff;
        this.size[i] = Mth.clamp(size, 0.0F, 1.0F);
        // Smaller beads hold longer before their first run.
        this.pause[i] = FIRST_PAUSE_MIN + (int) ((1.0F - this.size[i]) * 10.0F)
                + random.nextInt(FIRST_PAUSE_RANGE);
        this.runLeft[i] = RUN_MIN + random.nextFloat() * RUN_RANGE;
        this.age[i] = 0;
        // Every streak starts with the hard bound. Only tick shortens it, when the bead rests.
        this.lifetime[i] = MAX_LIFETIME;
        this.light[i] = light;
    }

    /**
     * Runs every streak a tick: each bead holds, then runs down until it reaches
     * its bottom. There it either drips off, handing the drop to the dripper, or
     * fades out.
     */
    public void tick(final RandomSource random, final Dripper dripper) {
        var i = 0;
        while (i < this.count) {
            // Age is raised before the check, so a lifetime of L removes the streak on its L-th
            // tick.
            if (++this.age[i] >= this.lifetime[i]) {
                // remove swaps the last streak into i. Continuing without i++ processes that
                // streak in this same pass.
                this.remove(i);
                continue;
            }
            // Saved before any movement so they hold this tick's starting values.
            this.prevY[i] = this.y[i];
            this.prevTrailTop[i] = this.trailTop[i];
            if (this.y[i] <= this.bottom[i]) {
                if (this.dripsOff[i]) {
                    // Reached an open edge: shed the bead.
                    dripper.drip(this.x[i], this.bottom[i], this.z[i]);
                    this.remove(i);
                    continue;
                }
                // Resting at the bottom: end the life after a fade out.
                this.lifetime[i] = Math.min(this.lifetime[i], this.age[i] + FADE_OUT);
            } else if (this.pause[i] > 0) {
                this.pause[i]--;
            } else {
                // Once a run completes the bead holds again and the next run
                // gets a fresh length.
                var step = Math.min(RUN_SPEED, this.runLeft[i]);
                // Clamped so a run never passes the bottom. The next tick then finds the bead
                // resting.
                this.y[i] = Math.max(this.y[i] - step, this.bottom[i]);
                this.runLeft[i] -= step;
                if (this.runLeft[i] <= 0.0F) {
                    this.pause[i] = PAUSE_MIN + random.nextInt(PAUSE_RANGE);
                    this.runLeft[i] = RUN_MIN + random.nextFloat() * RUN_RANGE;
                }
            }
            // The trail top drops towards the bead but never below it.
            this.trailTop[i] = Math.max(this.y[i], this.trailTop[i] - TRAIL_DRY);
            i++;
        }
    }

    private void remove(final int i) {
        var last = --this.count;
        this.x[i] = this.x[last];
        this.z[i] = this.z[last];
        this.y[i] = this.y[last];
        this.prevY[i] = this.prevY[last];
        this.bottom[i] = this.bottom[last];
        this.trailTop[i] = this.trailTop[last];
        this.prevTrailTop[i] = this.prevTrailTop[last];
        this.runLeft[i] = this.runLeft[last];
        this.pause[i] = this.pause[last];
        this.size[i] = this.size[last];
        this.age[i] = this.age[last];
        this.lifetime[i] = this.lifetime[last];
        this.light[i] = this.light[last];
        this.face[i] = this.face[last];
        this.dripsOff[i] = this.dripsOff[last];
    }

    /** How much a streak still shows, 0 (gone) to 1 (fully there), fading in after
     *  it starts and out towards the end of its lifetime. */
    float fade(final int i, final float partialTick) {
        return fadeFor(this.age[i] + partialTick, this.lifetime[i]);
    }

    static float fadeFor(final float age, final int lifetime) {
        // Rises over FADE_IN ticks and falls over the last FADE_OUT ticks. Age 1.5 gives 0.5. Age
        // 295 of 300 gives 0.5.
        return Mth.clamp(Math.min(age / FADE_IN, (lifetime - age) / FADE_OUT), 0.0F, 1.0F);
    }

    /** Receives a drop running off the bottom of a streak. */
    @FunctionalInterface
    public interface Dripper {

        void drip(double x, double y, double z);
    }
}
