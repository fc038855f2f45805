package org.belnedex.dsurround.effects.clouds;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.random.Mixers;
import org.belnedex.dsurround.lib.random.Randomizer;

/**
 * Smooth value noise over the cloud grid and time, in {@code [0, 1]}. {@link #layered} sums octaves of it, which
 * bunches its values around the middle; {@link #rank} spreads them out again into the share of all layered values
 * that lie below, so a cell whose rank passes {@code 1 - coverage} is one of a {@code coverage} share of the sky.
 */
public final class CloudNoise {

    /** Octaves summed by {@link #layered}; each has twice the frequency and half the weight of the one before. */
    static final int OCTAVES = 4;

    /** Points of the layered noise's distribution that {@link #rank} interpolates between. */
    private static final int QUANTILES = 257;

    /**
     * 65,536 samples, spread over 4096 by 4096 cells and 256 time units, fix the distribution.
     */
    private static final int SAMPLES = 1 << 16;

    /**
     * A fixed seed makes the quantile table, and so every coverage threshold, the same on every
     * run.
     */
    private static final long SAMPLE_SEED = 0x72616E6BL; // 'rank'

    /**
     * Built when the class loads, at the cost of 65,536 layered calls of four octaves each.
     */
    private static final float[] QUANTILE = CloudNoise.quantiles();

    private CloudNoise() {
    }

    /** Value noise: random lattice values at whole coordinates, blended smoothly between them. */
    public static float value(double x, double z, double time, long seed) {
        final var x0 = Mth.floor(x);
        final var z0 = Mth.floor(z);
        final var t0 = Mth.floor(time);
        final var fx = CloudNoise.smooth(x - x0);
        final var fz = CloudNoise.smooth(z - z0);
        final var now = CloudNoise.plane(x0, z0, t0, fx, fz, seed);
        final var next = CloudNoise.plane(x0, z0, t0 + 1, fx, fz, seed);
        // Time is blended like x and z, so the pattern drifts smoothly between whole time steps.
        return (float) Mth.lerp(CloudNoise.smooth(time - t0), now, next);
    }

    /** {@link #OCTAVES} octaves of {@link #value}, finer ones changing faster, weighted back into {@code [0, 1]}. */
    public static float layered(double x, double z, double time, long seed) {
        var sum = 0.0;
        var total = 0.0;
        var weight = 1.0;
        var frequency = 1.0;
        for (var octave = 0; octave < CloudNoise.OCTAVES; octave++) {
            // Each octave gets its own seed so the octaves' lattices don't line up.
            sum += weight * CloudNoise.value(x * frequency, z * frequency, time * frequency, Mixers.splitMix64(seed + octave));
            total += weight;
            weight *= 0.5;
            frequency *= 2;
        }
        // The weights total 1 + 0.5 + 0.25 + 0.125 = 1.875; dividing by them keeps the sum in [0,
        // 1).
        return (float) (sum / total);
    }

    /** The share of layered noise values below {@code layered}, in {@code [0, 1]}. */
    public static float rank(float layered) {
        final var found = Arrays.binarySearch(CloudNoise.QUANTILE, layered);
        // A miss returns -(insertion point) - 1; either way above indexes a quantile no lower than
        // layered.
        final var above = found >= 0 ? found : -found - 1;
        if (above <= 0) {
            return 0;
        }
        if (above >= CloudNoise.QUANTILES) {
            return 1;
        }
        final var low = CloudNoise.QUANTILE[above - 1];
        final var high = CloudNoise.QUANTILE[above];
        // Equal neighbours would divide by zero, so the value counts as the lower one.
        final var within = high > low ? (layered - low) / (high - low) : 0;
        // For example, above = 129 and halfway to the next quantile gives 128.5 / 256, about
        // 0.502.
        return (above - 1 + within) / (CloudNoise.QUANTILES - 1);
    }

    /** The layered noise's distribution, from a fixed spread of samples. */
    private static float[] quantiles() {
        final IRandomizer random = Randomizer.create(CloudNoise.SAMPLE_SEED);
        final var samples = new float[CloudNoise.SAMPLES];
        for (var s = 0; s < samples.length; s++) {
            // Seeds cycle through 256 values so the table reflects many seeds, not one.
            samples[s] = CloudNoise.layered(random.nextDouble() * 4096, random.nextDouble() * 4096, random.nextDouble() * 256, s & 0xFF);
        }
        Arrays.sort(samples);
        final var quantiles = new float[CloudNoise.QUANTILES];
        for (var q = 0; q < quantiles.length; q++) {
            // Evenly spaced order statistics: q = 0 takes the smallest sample, q = 256 the
            // largest, q = 128 index 32767.
            quantiles[q] = samples[(int) ((long) q * (samples.length - 1) / (CloudNoise.QUANTILES - 1))];
        }
        return quantiles;
    }

    private static double plane(int x0, int z0, int t, double fx, double fz, long seed) {
        final var near = Mth.lerp(fx, CloudNoise.lattice(x0, z0, t, seed), CloudNoise.lattice(x0 + 1, z0, t, seed));
        final var far = Mth.lerp(fx, CloudNoise.lattice(x0, z0 + 1, t, seed), CloudNoise.lattice(x0 + 1, z0 + 1, t, seed));
        return Mth.lerp(fz, near, far);
    }

    /** The random value at a lattice point, in {@code [0, 1)}. */
    private static double lattice(int x, int z, int t, long seed) {
        final var h = Mixers.splitMix64(seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ (t * 0x165667B19E3779F9L));
        // The top 53 bits scaled by 2^-53 fill a double's mantissa exactly, giving [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    private static double smooth(double t) {
        // Smoothstep 3t² - 2t³ has zero slope at 0 and 1, so neighbouring cells join without
        // creases; smooth(0.5) is 0.5.
        return t * t * (3 - (2 * t));
    }
}
