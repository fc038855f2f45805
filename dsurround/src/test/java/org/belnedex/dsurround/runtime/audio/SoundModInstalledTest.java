/*
 * Marks another sound mod as installed before booting, then checks that the enhanced sounds stay
 * enabled in the config while AudioUtilities.doEnhancedSounds returns false.
 */
package org.belnedex.dsurround.runtime.audio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.architectury.platform.Platform;
import net.minecraft.client.main.Main;

import org.belnedex.dsurround.Client;

/// A launch with another sound processing mod installed beside this one.
class SoundModInstalledTest {

    @Test
    void theEnhancedSoundsStandAsideForAnotherSoundMod() {
        // The mark is set before Main.boot; the test depends on that order.
        Platform.markInstalled("sound_physics_remastered");
        Main.boot();
        assertTrue(Client.Config.enhancedSounds.enableEnhancedSounds);
        assertFalse(AudioUtilities.doEnhancedSounds());
    }
}
