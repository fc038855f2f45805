package org.belnedex.dsurround.runtime.weather;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The rain-and-dust sound envelope.
 *
 * <p>Two layers:</p>
 * <ul>
 *   <li>{@link #RAIN} - the rain sound. The heavier layer's weight climbs from
 *       nothing at {@link #HEAVY_FROM} to full at {@link #HEAVY_FULL}.</li>
 *   <li>{@link #DUST} - the dust sound at a low volume and a slightly varied
 *       pitch.</li>
 * </ul>
 *
 * <p>The calm share floors at {@link #QUIETEST}.</p>
 */
public final class StormSounds {

    public static final Identifier RAIN = Identifier.fromNamespaceAndPath("dsurround", "weather.rain");
    public static final Identifier DUST = Identifier.fromNamespaceAndPath("dsurround", "weather.dust");

    /** The lowest calm share, reached with no rain. */
    static final float QUIETEST = 0.5F;

    /** How deep into the storm's range the heavier rain layer starts to be heard... */
    static final float HEAVY_FROM = 0.5F;
    /** ...and where it reaches its full weight. */
    static final float HEAVY_FULL = 0.9F;

    /** The dust sound's base volume. */
    static final float DUST_VOLUME = 0.2F;

    /** The spread either side of the dust's unit pitch. */
    static final float DUST_PITCH_RANGE = 0.1F;

    /** The chance factor used when rolling for a sound. */
    public static final int SOUND_CHANCE = 3;

    private StormSounds() {

    }

    /**
     * The calm share of the storm, rising linearly with the rain.
     *
     * @param rainLevel 0 to 1 : the storm's strength
     * @return {@link #QUIETEST} with no rain, rising to 1 at full rain
     */
    public static float calmShare(final float rainLevel) {
        return Mth.lerp(Mth.clamp(rainLevel, 0.0F, 1.0F), QUIETEST, 1.0F);
    }

    /**
     * The heavier rain layer's weight: none up to {@link #HEAVY_FROM}, full
     * from {@link #HEAVY_FULL}, and a smoothstep handover between.
     *
     * @param rainLevel 0 to 1 : the storm's strength
     */
    public static float heavyShare(final float rainLevel) {
        final float t = Mth.clamp((rainLevel - HEAVY_FROM) / (HEAVY_FULL - HEAVY_FROM), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The dust layer's volume: a fixed low bed, swelling with the storm.
     *
     * @param rainLevel 0 to 1 : the storm's strength
     */
    public static float dustVolume(final float rainLevel) {
        return DUST_VOLUME * calmShare(rainLevel);
    }

    /**
     * The dust layer's pitch: a little varied around the file's unit rate.
     *
     * @param roll 0 to 1 : the sound's own pitch die
     */
    public static float dustPitch(final float roll) {
        return 1.0F + (roll * 2.0F - 1.0F) * DUST_PITCH_RANGE;
    }

    /**
     * A sound is due when the roll lands below the ticks since the last one.
     */
    public static boolean isTimeForSound(final int roll, final int ticksSinceLast) {
        return roll < ticksSinceLast;
    }
}
