/*
 * Static helpers for the audio code. doEnhancedSounds decides whether enhanced sound processing
 * should run by combining the user's setting with any feature conflict with another mod.
 * debugString renders a sound instance as one line of text for logs.
 */
package org.belnedex.dsurround.runtime.audio;

import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.lib.function.SingletonSupplier;
import org.belnedex.dsurround.lib.platform.FeatureConflict;

public final class AudioUtilities {

    /**
     * The lambda postpones the container lookup until the supplier calls it, not when this class
     * loads.
     */
    private static final SingletonSupplier<Configuration.EnhancedSounds> CONFIG =
            SingletonSupplier.from(() -> ContainerManager.resolve(Configuration.EnhancedSounds.class));

    private AudioUtilities() {

    }

    /**
     * Whether the enhanced sound processing is switched on, and no other installed mod does it.
     */
    public static boolean doEnhancedSounds() {
        return CONFIG.get().enableEnhancedSounds && !FeatureConflict.ENHANCED_SOUNDS.isBlocked();
    }

    public static String debugString(final SoundInstance sound) {
        // Locale.ROOT keeps the decimal point a dot in any locale, so x prints as 12.5 and not
        // 12,5. Coordinates get one decimal place; volume and pitch get two.
        return String.format(Locale.ROOT, "%s [%s] at (%.1f, %.1f, %.1f), volume %.2f, pitch %.2f, %s",
                sound.getLocation(), sound.getSource(), sound.getX(), sound.getY(), sound.getZ(),
                sound.getVolume(), sound.getPitch(), sound.getAttenuation());
    }
}
