package org.belnedex.dsurround.lib.random;

import net.minecraft.util.RandomSource;

/// The mod's random numbers: a game [RandomSource] with a ranged float.
public interface IRandomizer extends RandomSource {

    /// A float in [`min`, `max`).
    default float nextFloat(final float min, final float max) {
        // E.g. min 2, max 5 and nextFloat 0.5 give 3.5.
        return min + nextFloat() * (max - min);
    }
}
