package org.belnedex.dsurround.effects.blocks;

import net.minecraft.util.Mth;

/**
 * The intensity curve for a flame jet, as a pure function of its age. A jet
 * grows full in a short flare, burns for most of its life, then dies down.
 * The droplet count and speed follow from that intensity.
 */
final class FlameJetBurn {

    /// The fraction of the lifetime spent reaching full burn.
    static final float FLARE = 0.15F;

    /// The fraction of the lifetime spent dying down.
    static final float DIE_DOWN = 0.3F;

    /// The chance, at full burn and full chance, that a roll yields droplets.
    static final float DROPLET_CHANCE = 0.5F;

    /// The most droplets a single roll yields.
    static final int MAX_DROPLETS = 4;

    private FlameJetBurn() {
    }

    /// The burn curve over a jet's [age] and [lifespan].
    static float burn(final int age, final int lifespan) {
        // Guards the division below.
        if (lifespan <= 0)
            return 0F;

        final float life = (float) age / lifespan;
        // Ramps up over the first 15% of the life and falls over the last 30%. With lifespan 100,
        // age 5 gives 0.33, age 50 gives 1 and age 85 gives 0.5. Ages outside 0 to lifespan give
        // 0.
        return Mth.clamp(Math.min(life / FLARE, (1F - life) / DIE_DOWN), 0F, 1F);
    }

    /// The droplet count. 0 when the flame is out or [dropletRoll] misses the
    /// [chance] scaled by [burn]; otherwise at least one, more for a higher
    /// [amplifier] and [time], capped at MAX_DROPLETS.
    static int droplets(
            final int amplifier,
            final float burn,
            final float chance,
            final float dropletRoll,
            final float time) {
        if (burn <= 0F || dropletRoll >= DROPLET_CHANCE * burn * chance)
            return 0;

        final int budget = Math.min(MAX_DROPLETS, 1 + amplifier / 2);
        // With budget 4, time 0.6 yields 1 + 2 = 3 droplets, and time 1 or more still yields 4.
        return 1 + Math.min(budget - 1, (int) (time * budget));
    }

    /// A droplet's start speed: the launch speed, nudged by [diversity],
    /// scaled by [burn] so the droplets slow as the flame dies.
    static double dropletSpeed(final int amplifier, final float burn, final float diversity) {
        // Amplifier counts no further than 8, and a dead flame keeps 60% of the speed.
        return (0.22 + 0.025 * Math.min(amplifier, 8) + 0.12 * diversity) * (0.6 + 0.4 * burn);
    }
}
