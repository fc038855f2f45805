package org.belnedex.dsurround.runtime.weather;

import net.minecraft.util.Mth;

/**
 * What the clouds look like for the current weather, time of day and biome: how much of the sky they cover, how far
 * their base drops, how thick they stand, and how much cirrus and overcast they show.
 */
public record CloudCover(float coverage, float baseDrop, float minThickness, float maxThickness, float cirrus, float overcast) {

    /** The thickness of a flat, fair-weather deck. */
    public static final float FLAT = 4.0f;

    /**
     * How thick fair-weather clouds can build on a fully convective day in a wet biome.
     */
    static final float FAIR_TOWER = 28.0f;

    /**
     * The thickness range a full storm lifts the clouds to.
     */
    static final float STORM_MIN = 16.0f;
    static final float STORM_MAX = 40.0f;

    /**
     * The extra thickness full thunder adds on top of everything else.
     */
    static final float THUNDER_TOWER = 56.0f;

    /**
     * How far a full rain lowers the cloud base.
     */
    static final float STORM_DROP = 24.0f;

    /**
     * How far full thunder lowers the cloud base, on top of the rain.
     */
    static final float THUNDER_DROP = 8.0f;

    /**
     * The rain level at which the sky counts as fully closed.
     */
    static final float CLOSED_BY = 0.5f;

    /** The coverage of a closed sky. */
    static final float STORM_COVERAGE = 0.97f;

    /**
     * The range of coverage the days hand out in fair weather.
     */
    static final float FAIR_LEAST = 0.15f;

    static final float FAIR_MOST = 0.6f;

    /**
     * A sky with no clouds.
     */
    public static final CloudCover CLEAR = new CloudCover(0, 0, FLAT, FLAT, 0, 0);

    /**
     * @param downfall the biome's downfall, 0 bone-dry to 1 the wettest — it sets how dense a sky this place lets build
     * @param dayCover the day-scale cloudiness, from {@link #dayCover(long)}
     * @param dayTime  world time; only the daylight hours build towers
     */
    public static CloudCover of(final float rain, final float thunder, final long dayTime, final float downfall, final float dayCover) {
        // Rain, thunder and downfall are clamped; dayCover is not, and the clamp on fairCover
        // bounds what it feeds.
        final var rainLevel = Mth
                .clamp(rain, 0.0f, 1.0f);
        final var thunderLevel = Mth
                .clamp(thunder, 0.0f, 1.0f);
        final var downfallLevel = Mth
                .clamp(downfall, 0.0f, 1.0f);

        // Fair-weather coverage: the day's cloudiness, scaled up in wetter biomes.
        final var fairCover = Mth
                .clamp(Mth.lerp(dayCover, FAIR_LEAST, FAIR_MOST) * Mth.lerp(downfallLevel, 0.6f, 1.2f), 0.0f, 1.0f);

        // How tall fair-weather clouds build: flat at night, up to FAIR_TOWER on a convective afternoon, less in dry
        // biomes.
        final var maxThickness = FLAT + (FAIR_TOWER - FLAT) * convection(dayTime) * Mth.lerp(downfallLevel, 0.4f, 1.0f);

        // How far the rain has closed the sky.
        final var closed = smoothstep(rainLevel / CLOSED_BY);

        // dayCover 0.5 gives 0.375, and × 1.2 that is 0.45 in the wettest biome. Rain 0.25 closes
        // half the sky, giving 0.71; rain 0.5 or more gives 0.97.
        final var coverage = Mth
                .lerp(closed, fairCover, STORM_COVERAGE);

        // Rain and thunder lower the cloud base; rain thickens the clouds toward the storm range.
        final var baseDrop = STORM_DROP * rainLevel + THUNDER_DROP * thunderLevel;
        // Full rain and thunder drop the base by 24 + 8 = 32 and raise the minimum thickness from
        // 4 to 16.
        final var minThickness = Mth
                .lerp(rainLevel, FLAT, STORM_MIN);
        // maxThickness above is 28 on a peak afternoon in the wettest biome and 6.4 there at
        // night, since convection never falls below 0.1. Full rain lifts it to at least 40.
        final var stormMax = Mth
                .lerp(rainLevel, maxThickness, Math.max(maxThickness, STORM_MAX));
        // Keeps the maximum thickness at or above the minimum. Full rain and thunder reach 40 + 56
        // = 96 when towers stay under 40.
        final var tower = Math.max(minThickness, stormMax);

        // Thunder towers above the rest.
        final var thickness = tower + THUNDER_TOWER * thunderLevel;

        // Only a sky with real breaks in it can show cirrus over them.
        final var cirrus = Mth
                .lerp(dayCover, 0.1f, 0.5f) * (1.0f - closed);

        // Overcast follows the closed sky and the thunder.
        float overcast = Mth.clamp(closed * 0.6f + thunderLevel * 0.4f, 0.0f, 1.0f);

        // A fully closed sky shows no cirrus, and full rain and thunder give overcast 0.6 + 0.4 =
        // 1.
        return new CloudCover(coverage, baseDrop, minThickness, thickness, cirrus, overcast);
    }

    /**
     * How much convection builds at this time of day, from 0.1 (night) to 1: rising from the first hour of the day to
     * a peak at hour 8, then falling away until hour 14.
     */
    static float convection(final long dayTime) {
        // There are 1000 ticks per hour; floorMod keeps negative times within hours 0 to 24.
        final var hour = Math.floorMod(dayTime, 24000L) / 1000.0f;
        final var DEEP = 1.0f;

        final var QUIET = 0.1f;
        // Hour 4.5 gives smoothstep(0.5) = 0.5, so 0.55. The curve is continuous at hours 1, 8 and
        // 14.
        if (hour < 1.0f)
            return QUIET;
        if (hour >= 14.0f)
            return QUIET;
        // Building up toward the peak.
        if (hour < 8.0f)
            return Mth.lerp(smoothstep((hour - 1.0f) / 7.0f), QUIET, DEEP);
        // Dying away after it.
        return Mth.lerp(smoothstep((hour - 8.0f) / 6.0f), DEEP, QUIET);
    }

    /**
     * How cloudy the day is, 0 (clear) to 1 (covered). Each day has its own value; through the second half of the day
     * it blends into the next day's.
     */
    public static float dayCover(final long dayTime) {
        final var day = Math.floorDiv(dayTime, 24000L);
        final var hour = Math.floorMod(dayTime, 24000L) / 1000.0f;
        // From hour 12 the value eases toward tomorrow's and reaches it at hour 24, the next day's
        // hour 0, so there is no jump between days.
        final var intoTomorrow = hour < 12.0f ? 0.0f : smoothstep((hour - 12.0f) / 12.0f);
        return Mth
                .lerp(intoTomorrow, cloudinessOf(day), cloudinessOf(day + 1));
    }

    /**
     * A deterministic value in [0, 1) hashed from the day number.
     */
    static float cloudinessOf(final long day) {
        // Relies on long arithmetic wrapping silently; the same day always gives the same value.
        var h = (day + 7146057691288625177L) * -7046029254386353131L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        // The top 24 bits over 2^24 fit a float exactly, giving 0 to 0.99999994.
        return (h >>> 40) / (float) (1 << 24);
    }

    /** A soft ease between 0 and 1 rather than an abrupt snap. */
    private static float smoothstep(final float t) {
        final var x = Mth
                .clamp(t, 0.0f, 1.0f);
        // Zero slope at both ends: 0.25 gives 0.156, and 0.5 gives 0.5.
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * This cover with a fixed coverage and thickness. A NaN for either keeps the current value; the thickness is at
     * least 1, and the minimum thickness is pulled down to fit under it.
     *
     * @param holdCover a fixed coverage, clamped to 0..1
     */
    public CloudCover held(final float holdCover, final float maxThickness) {
        final var cover = Float.isNaN(holdCover) ? this.coverage : Mth.clamp(holdCover, 0.0f, 1.0f);
        final var max = Float.isNaN(maxThickness) ? this.maxThickness : Math.max(maxThickness, 1.0f);
        // A held maximum of 8 over a minimum of 16 pulls the minimum down to 8.
        final var min = Math.min(this.minThickness, max);
        return new CloudCover(cover, this.baseDrop, min, max, this.cirrus, this.overcast);
    }
}
