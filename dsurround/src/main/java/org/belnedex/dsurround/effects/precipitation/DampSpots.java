package org.belnedex.dsurround.effects.precipitation;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Dark spots briefly left on the ground where precipitation lands.
 */
public final class DampSpots {
    /** How dark a spot gets at its peak. */
    static final float PEAK_DARKNESS = 0.35f;
    /**
     * Peak scale for the smallest drop; larger drops scale up toward full
     * darkness.
     */
    static final float SMALL_DROP_DARKNESS = 0.4f;
    /** Ticks taken to darken fully. */
    static final int DARKEN_TICKS = 2;
    /** Lifetime in ticks: a base, more for larger drops, and a random range. */
    static final int MIN_LIFETIME = 40;
    static final int LIFETIME_PER_SIZE = 40;
    static final int LIFETIME_RANGE = 30;
    /**
     * Half the edge of a blob. Varied per spot by ±{@link
     * #HALF_SIZE_VARIATION}.
     */
    static final float MIN_HALF_SIZE = 0.06f;
    static final float HALF_SIZE_PER_SIZE = 0.16f;
    static final float HALF_SIZE_VARIATION = 0.2f;
    /**
     * Lifted off the deposit point so it never z-fights with the ground it
     * marks.
     */
    static final float LIFT = 0.005f;
    static final float LIFT_RANGE = 0.004f;
    private final int capacity;
    final double[] x;
    final double[] z;
    final float[] y;
    final float[] cornerX;
    final float[] cornerZ;
    final int[] age;
    final int[] lifetime;
    final float[] peak;
    int count;

    public DampSpots(int capacity) {
        this.capacity = capacity;
        this.x = new double[capacity];
        this.y = new float[capacity];
        this.z = new double[capacity];
        this.cornerX = new float[capacity];
        this.peak = new float[capacity];
        this.cornerZ = new float[capacity];
        this.age = new int[capacity];
        this.lifetime = new int[capacity];
    }

    /** Spots alive. */
    public int count() {
        return this.count;
    }

    /** Drops every spot. */
    public void clear() {
        // Arrays keep stale values. Each slot is fully rewritten by add.
        this.count = 0;
    }

    /**
     * Leaves a spot on the ground where a drop landed, unless already at
     * capacity.
     */
    public void add(double x, double surfaceY, double z, float dropSize, RandomSource random) {
        // When full, new drops are ignored rather than replacing older spots.
        if (this.count == this.capacity)
            return;
        var at = this.count++;
        // A factor in [0.8, 1.2).
        var variation = 1 + (random.nextFloat() * 2 - 1) * HALF_SIZE_VARIATION;
        var halfSize = (MIN_HALF_SIZE + HALF_SIZE_PER_SIZE * dropSize) * variation;
        // Within a quarter turn, so both corner offsets are non-negative.
        var angle = random.nextFloat() * Mth.HALF_PI;
        this.x[at] = x;
        this.y[at] = (float) surfaceY + LIFT + random.nextFloat() * LIFT_RANGE;
        this.z[at] = z;
        this.cornerX[at] = Mth.cos(angle) * halfSize;
        this.cornerZ[at] = Mth.sin(angle) * halfSize;
        this.age[at] = 0;
        // Example: dropSize 0.5 gives 40 + 20 + 0..29, so 60 to 89 ticks.
        this.lifetime[at] = MIN_LIFETIME + (int) (LIFETIME_PER_SIZE * dropSize) + random.nextInt(LIFETIME_RANGE);
        // Runs from 0.4 at dropSize 0 to 1.0 at dropSize 1, so 0.5 gives 0.7.
        this.peak[at] = SMALL_DROP_DARKNESS + (1 - SMALL_DROP_DARKNESS) * dropSize;
    }

    /** Ages every spot and removes the expired ones. */
    public void tick() {
        var i = 0;
        while (i < this.count) {
            if (++this.age[i] < this.lifetime[i]) {
                i++;
                continue;
            }
            // Swap-remove: the last spot moves into slot i and i stays put, so the moved spot is
            // aged this same pass. Spot order is not kept.
            this.count--;
            this.x[i] = this.x[this.count];
            this.y[i] = this.y[this.count];
            this.z[i] = this.z[this.count];
            this.cornerX[i] = this.cornerX[this.count];
            this.cornerZ[i] = this.cornerZ[this.count];
            this.age[i] = this.age[this.count];
            this.lifetime[i] = this.lifetime[this.count];
            this.peak[i] = this.peak[this.count];
        }
    }

    /**
     * How dark the spot is: darkening over DARKEN_TICKS, then fading out
     * quadratically over its lifetime.
     */
    float darkness(int i, float partialTick) {
        return this.peak[i] * darknessForAge(this.age[i] + partialTick, this.lifetime[i]);
    }

    static float darknessForAge(float age, int lifetime) {
        // partialTick can carry age past lifetime before the next tick removes the spot. Without
        // this, remaining would go negative and the square would darken it again.
        if (age >= lifetime)
            return 0;
        var darken = Math.min(1, age / DARKEN_TICKS);
        var remaining = 1 - age / lifetime;
        // Example: age 1, lifetime 40 gives 0.35 × 0.5 × 0.975² ≈ 0.166.
        return PEAK_DARKNESS * darken * remaining * remaining;
    }
}
