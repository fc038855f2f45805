package org.belnedex.dsurround.sound;

import net.minecraft.client.resources.sounds.SoundInstance;

public final class SoundInstanceHandler {

    private SoundInstanceHandler() {

    }

    /**
     * The square of the distance over which the sound is heard, as the sound engine plays it, widened by
     * {@code pad} blocks. A sound relative to the listener, or without attenuation, is heard everywhere.
     */
    public static double hearingRangeSq(final SoundInstance sound, final int pad) {
        // Infinity makes any squared-distance comparison pass.
        if (sound.isRelative() || sound.getAttenuation() == SoundInstance.Attenuation.NONE)
            return Double.POSITIVE_INFINITY;
        // Volumes below 1 never shrink the range. For example, volume 2, attenuation distance 16
        // and pad 4 give 36, squared 1296.
        final double range = Math.max(sound.getVolume(), 1F) * sound.getSound().getAttenuationDistance() + pad;
        return range * range;
    }
}
