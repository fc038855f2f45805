// Stand-in for Minecraft (not its code): a source of random numbers.
package net.minecraft.util;

import java.util.Random;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    static RandomSource create() {
        // The seed comes from System.nanoTime alone, while Minecraft mixes in a changing
        // uniquifier so that sources created in quick succession differ.
        return create(System.nanoTime());
    }

    static RandomSource create(final long seed) {
        final Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public int nextInt(final int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }

            @Override
            public void setSeed(final long seed) {
                random.setSeed(seed);
            }

            @Override
            public RandomSource fork() {
                return create(random.nextLong());
            }

            @Override
            public PositionalRandomFactory forkPositional() {
                return new LegacyRandomSource.LegacyPositionalRandomFactory(random.nextLong());
            }
        };
    }

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    void setSeed(long seed);

    RandomSource fork();

    PositionalRandomFactory forkPositional();

    default int nextInt(final int origin, final int bound) {
        return origin + nextInt(bound - origin);
    }
}
