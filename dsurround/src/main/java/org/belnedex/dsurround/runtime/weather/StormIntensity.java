package org.belnedex.dsurround.runtime.weather;

public enum StormIntensity {

    NONE(0.000f),
    CALM(0.125f),
    LIGHT(0.250f),
    GENTLE(0.375f),
    MODERATE(0.500f),
    HEAVY(0.625f),
    STRONG(0.750f),
    INTENSE(0.875f),
    TORRENTIAL(1.000f);

    private final float level;

    StormIntensity(final float level) {
        this.level = level;
    }

    public float level() {
        return this.level;
    }

    /**
     * The band a storm at {@code rainLevel} sits in: the first band whose level is at or above it, or
     * {@link #TORRENTIAL} when none is.
     */
    public static StormIntensity of(final float rainLevel) {
        // The bands rise in declaration order, so the first match is the lowest band at or above
        // the rain level. For example, 0.3 gives GENTLE, and 0 or below gives NONE.
        for (var band : VALUES)
            if (rainLevel <= band.level)
                return band;
        return TORRENTIAL;
    }

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final StormIntensity[] VALUES = StormIntensity.values();

}
