package org.belnedex.dsurround.effects.precipitation;

import net.minecraft.util.Mth;

/**
 * The tint of the rain drops, interpolated between a neutral colour and full blue by a tint
 * percentage.
 */
public record RainColor(float red, float green, float blue) {

    /** Default tint, in percent. */
    public static final int DEFAULT_TINT = 15;

    /** The rain colour at the default tint. */
    static final RainColor LONG_STANDING = new RainColor(0.72F, 0.78F, 0.88F);

    /** The rain colour at full tint. */
    static final RainColor BLUE = new RainColor(0.20F, 0.42F, 1F);

    /**
     * The rain colour at zero tint, chosen so that a 15% tint gives {@link #LONG_STANDING}.
     */
    static final RainColor NEUTRAL = beforeTint(LONG_STANDING, BLUE, DEFAULT_TINT / 100F);

    /** The colour at the default tint. */
    public static final RainColor USUAL = ofTint(DEFAULT_TINT);

    /** The colour for a tint in percent, clamped to 0..100. */
    public static RainColor ofTint(final int percent) {
        // Reads NEUTRAL, so any static field built through this, like USUAL, must be declared
        // after NEUTRAL or it will read null. Percent 15 gives t = 0.15. Values outside 0..100
        // give NEUTRAL or BLUE.
        final float t = Mth.clamp(percent / 100F, 0F, 1F);
        return new RainColor(
                Mth.lerp(t, NEUTRAL.red, BLUE.red),
                Mth.lerp(t, NEUTRAL.green, BLUE.green),
                Mth.lerp(t, NEUTRAL.blue, BLUE.blue));
    }

    /** The value whose interpolation toward {@code full} at {@code share} reads {@code at}. */
    private static RainColor beforeTint(
            final RainColor at, final RainColor full, final float share) {
        // Inverts the lerp at = (1 - share) * n + share * full. Red at 15%: (0.72 - 0.03) / 0.85 ≈
        // 0.812. A share of 1 would divide by zero.
        return new RainColor(
                (at.red - share * full.red) / (1F - share),
                (at.green - share * full.green) / (1F - share),
                (at.blue - share * full.blue) / (1F - share));
    }
}
