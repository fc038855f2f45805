/*
 * Looks up sound events by id.
 */
package org.belnedex.dsurround.config.libraries;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/// The sounds, by id.
public interface ISoundLibrary {

    SoundEvent getSound(Identifier id);
}
