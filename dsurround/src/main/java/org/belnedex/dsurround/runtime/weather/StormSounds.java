package org.belnedex.dsurround.runtime.weather;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/// The pure rules behind the storm loops: the volume curves for rain and dust, the dust
/// pitch and the timing check for occasional effects. Kept free of the engine so each
/// rule can be checked on its own.
public final class StormSounds {

    private StormSounds() {
    }

    public static final ResourceLocation RAIN = ResourceLocation.fromNamespaceAndPath("dsurround", "weather.rain");
    public static final ResourceLocation DUST = ResourceLocation.fromNamespaceAndPath("dsurround", "weather.dust");

    /// Volume share the quietest fall keeps - full fall sits at 1.0.
    static final float QUIETEST = 0.5f;

    /// Rain level where the heavy layers start easing in and where they are full.
    static final float HEAVY_FROM = 0.5f;
    static final float HEAVY_FULL = 0.9f;

    /// Share of the configured volume the dust loop carries at full fall, and the range
    /// its pitch may vary by.
    static final float DUST_VOLUME = 0.2f;
    static final float DUST_PITCH_RANGE = 0.1f;

    public static final int SOUND_CHANCE = 3;

    /// Volume share the calm layers carry at the given rain level: 0.5 in the quietest
    /// fall, rising linearly to 1 at full fall.
    public static float calmShare(final float rainLevel) {
        // Clamped first so levels outside [0, 1] don't extrapolate past the ends; a level of 0.4
        // gives 0.7.
        return Mth.lerp(Mth.clamp(rainLevel, 0f, 1f), QUIETEST, 1f);
    }

    /// The share of the heavy layers at the given rain level - they ease in from
    /// [#HEAVY_FROM] and sit at full volume past [#HEAVY_FULL], along a smoothstep.
    public static float heavyShare(final float rainLevel) {
        // Zero up to rain level 0.5 and one from 0.9 on; at 0.7, t is 0.5 and the share is 0.5,
        // while at 0.6, t is 0.25 and the share is about 0.16.
        final float t = Mth.clamp((rainLevel - HEAVY_FROM) / (HEAVY_FULL - HEAVY_FROM), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /// Volume applied to the dust loops at the given rain level: [#DUST_VOLUME] scaled
    /// by [#calmShare].
    public static float dustVolume(final float rainLevel) {
        return DUST_VOLUME * calmShare(rainLevel);
    }

    /// Pitch for one dust loop start: 1 plus or minus up to [#DUST_PITCH_RANGE], from a
    /// roll in [0, 1].
    public static float dustPitch(final float roll) {
        // A roll of 0 gives 0.9, a roll of 0.5 gives 1.0 and a roll of 1 gives 1.1.
        final float delta = (roll * 2f - 1f) * DUST_PITCH_RANGE;
        return 1f + delta;
    }

    /// Whether an effect plays: true when the roll falls below the ticks since the last
    /// one.
    public static boolean isTimeForSound(final int roll, final int ticksSinceLast) {
        // Strictly below, so with zero ticks since the last effect a non-negative roll never
        // plays, and the chance grows with the gap.
        return roll < ticksSinceLast;
    }
}
