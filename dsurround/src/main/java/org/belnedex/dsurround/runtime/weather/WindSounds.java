package org.belnedex.dsurround.runtime.weather;

import net.minecraft.util.Mth;

/// The pure rule behind the wind loop's volume, kept free of the engine.
public final class WindSounds {

    private WindSounds() {
    }

    /// Loop scale with no wind, the rise per extra full-storm speed beyond full storm,
    /// and the loudest the loop may get.
    static final float CALM_FLOOR = 0.4f;
    static final float BEYOND_RATE = 0.3f;
    static final float LOUDEST = 1.3f;

    /// Share of the volume kept with no exposure at all.
    static final float SHELTERED = 0.5f;

    /// The multiplier for the wind loop: from [#CALM_FLOOR] with no wind to `1` at full
    /// storm speed (`speedOfPercent(100)`), then rising by [#BEYOND_RATE] per further
    /// full-storm speed up to [#LOUDEST].
    ///
    /// `exposure` in [0, 1] scales the result from [#SHELTERED] at no exposure to `1` on
    /// open ground.
    public static float loopScale(final float speed, final float exposure) {
        // Negative speeds count as calm; a share of 1 is full storm speed.
        final float share = Math.max(speed, 0f) / Wind.speedOfPercent(100);
        // Both branches give 1 at share 1; share 0.5 gives 0.7, and share 2 reaches the cap of
        // 1.3, where anything above stays.
        final float scale = share <= 1f ? Mth.lerp(share, CALM_FLOOR, 1f) : Math.min(1f + (share - 1f) * BEYOND_RATE, LOUDEST);
        // No exposure halves the scale.
        return scale * Mth.lerp(Mth.clamp(exposure, 0f, 1f), SHELTERED, 1f);
    }

}
