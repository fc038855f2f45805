package org.belnedex.dsurround.effects.frost;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

public final class FrostConditions {

    /** Temperature at and above which no frost forms. */
    static final float NO_FROST_TEMPERATURE = 0.3F;

    /**
     * Temperature at full frost.
     */
    static final float FULL_FROST_TEMPERATURE = 0.0F;

    /**
     * Most of the full frost that is held in daylight, reached on the coldest days.
     */
    static final float AFTERNOON_SHARE = 0.6F;

    /**
     * Coldness at and below which no frost is held by day.
     */
    static final float DAY_COLDNESS = 0.5F;

    /** Coldness at which the day holds the full {@link #AFTERNOON_SHARE}. */
    static final float BITTER_COLD = 1.6F;

    /** The time of day at which the night is coldest. */
    static final float COLDEST = 0.72F;

    /** How much of the frost a side facing the sun drops where that side stands in full sun. */
    static final float SUN_MELT = 0.9F;

    /** Frost held by a face that sees no sky, against one under open sky. */
    static final float SHELTERED_SHARE = 0.5F;

    /** Per tick: two minutes to frost over from nothing. */
    static final float GROW_PER_TICK = 1F / (20 * 120);

    /** Per tick: one minute to thaw out. */
    static final float MELT_PER_TICK = 1F / ((20 * 60));

    private FrostConditions() {
    }

    /**
     * How far past the freezing point a surface is: zero while it can hold its water, one at full frost.
     */
    public static float coldness(final float temperature) {
        // Not capped at one. For example, 0.15 gives 0.5 and -0.5 gives about 2.67, which matters
        // for the daytime share below.
        return Math.max(0, (NO_FROST_TEMPERATURE - temperature) / (NO_FROST_TEMPERATURE - FULL_FROST_TEMPERATURE));
    }

    /**
     * How much frost a face should hold: the coldness it catches, scaled by the time of day and the sky it sees, less
     * the sun's melt where a side facing the sun stands in it under a clear sky.
     *
     * @param clearSky how clear the sky is, 0 to 1
     */
    public static float target(final FrostFace face, final float timeOfDay, final float clearSky) {
        return target(face.temperature, face.side, face.skyShare, timeOfDay, clearSky);
    }

    static float target(final float temperature, final Direction face, final float skyShare, final float timeOfDay, final float clearSky) {
        final float coldness = coldness(temperature);
        if (coldness <= 0)
            return 0;
        // Uses the uncapped coldness. For example, 0.5 gives 0, 1.05 gives 0.5 × 0.6 = 0.3, and
        // 1.6 or more gives the full 0.6.
        final float dayShare = Mth.clamp((coldness - DAY_COLDNESS) / (BITTER_COLD - DAY_COLDNESS), 0, 1) * AFTERNOON_SHARE;
        // Blends from the daytime share at the warmest hour to all of the frost at the coldest.
        final float time = Mth.lerp(night(timeOfDay), dayShare, 1);
        // Faces that see less sky hold less frost, down to the sheltered share.
        float frost = Math.min(coldness, 1) * time * Mth.lerp(skyShare, SHELTERED_SHARE, 1);
        // Only a sunlit side under open sky loses the most. At full sun, clear sky and open sky,
        // 10% of the frost stays.
        frost *= 1 - SUN_MELT * sunOn(face, timeOfDay) * clearSky * skyShare;
        return Mth.clamp(frost, 0, 1);
    }

    /**
     * How deep into the night it is, 0 to 1, peaking at {@link #COLDEST}.
     */
    static float night(final float timeOfDay) {
        // Time of day runs over a period of one. This gives 1 at 0.72 and 0 half a period away, at
        // 0.22.
        return 0.5F + 0.5F * Mth.cos(Mth.TWO_PI * (timeOfDay - COLDEST));
    }

    /** East-west position of the sun. */
    static float sunX(final float timeOfDay) {
        return -Mth.sin(Mth.TWO_PI * timeOfDay);
    }

    /** Height of the sun: 1 at noon, 0 at dusk and dawn. */
    static float sunY(final float timeOfDay) {
        // Time 0 is noon, since cos(0) = 1. Dusk and dawn fall at 0.25 and 0.75.
        return Mth.cos(Mth.TWO_PI * timeOfDay);
    }

    /**
     * How squarely a face looks at the sun, 0 to 1.
     */
    static float sunOn(final Direction face, final float timeOfDay) {
        // A sun below the horizon melts nothing.
        if (sunY(timeOfDay) <= 0)
            return 0;
        // Only east and west faces catch the sun, because north and south have no X step. East
        // faces catch it before noon (0.75 to 1) and west faces after (0 to 0.25).
        return Math.max(0, sunX(timeOfDay) * face.getStepX());
    }

    /**
     * Moves the shown frost a tick toward the target, growing slower than it melts.
     */
    static float ease(final float shown, final float target) {
        // Never steps past the target. Growing from 0 to 1 takes 2400 ticks and melting takes
        // 1200.
        if (shown < target)
            return Math.min(target, shown + GROW_PER_TICK);
        return Math.max(target, shown - MELT_PER_TICK);
    }
}
