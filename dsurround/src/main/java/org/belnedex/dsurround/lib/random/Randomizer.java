/*
 * Adapts java.util.Random to the game's RandomSource contract, so mod code can hand it anywhere
 * vanilla expects a RandomSource. There are three ways in: create builds a fresh seeded instance,
 * current returns one instance for the whole process, and forThisThread lazily builds one instance
 * per calling thread. Every number method delegates to the wrapped Random, so a seeded randomizer
 * repeats its sequence exactly.
 */
package org.belnedex.dsurround.lib.random;

import java.util.Random;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

/// The [IRandomizer] over [Random]: a seeded one, the shared one and one per thread.
public final class Randomizer implements IRandomizer {

    /**
     * Seeded from the nanosecond clock when the class loads, so its sequence differs from run to
     * run.
     */
    private static final IRandomizer SHARED = new Randomizer(System.nanoTime());
    /**
     * Each thread's instance is built on that thread's first forThisThread call and seeded with
     * the clock at that moment.
     */
    private static final ThreadLocal<IRandomizer> PER_THREAD = ThreadLocal.withInitial(() -> new Randomizer(System.nanoTime()));

    private final Random random;

    private Randomizer(final long seed) {
        this.random = new Random(seed);
    }

    /// A randomizer that gives the same numbers for the same seed.
    public static IRandomizer create(final long seed) {
        return new Randomizer(seed);
    }

    /// The randomizer shared by the mod (thread-safe).
    public static IRandomizer current() {
        return SHARED;
    }

    /// This thread's own randomizer.
    public static IRandomizer forThisThread() {
        return PER_THREAD.get();
    }

    @Override
    public int nextInt() {
        return this.random.nextInt();
    }

    @Override
    public int nextInt(final int bound) {
        // As with Random, a zero or negative bound throws IllegalArgumentException.
        return this.random.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return this.random.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return this.random.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return this.random.nextFloat();
    }

    @Override
    public double nextDouble() {
        return this.random.nextDouble();
    }

    @Override
    public double nextGaussian() {
        return this.random.nextGaussian();
    }

    @Override
    public void setSeed(final long seed) {
        // Reseeding restarts the sequence, so two randomizers set to the same seed give the same
        // numbers from then on.
        this.random.setSeed(seed);
    }

    @Override
    public RandomSource fork() {
        // The child's seed is drawn from this sequence, so each fork advances this randomizer by
        // one long, and equal-seeded parents give equal forks.
        return new Randomizer(this.random.nextLong());
    }

    @Override
    public PositionalRandomFactory forkPositional() {
        // Vanilla's legacy positional factory is seeded from this sequence, so positional randoms
        // follow this randomizer's seed.
        return new LegacyRandomSource.LegacyPositionalRandomFactory(this.random.nextLong());
    }
}
