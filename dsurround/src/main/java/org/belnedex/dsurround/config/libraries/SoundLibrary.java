/*
 * Caches one variable-range SoundEvent per id, made on its first request.
 */
package org.belnedex.dsurround.config.libraries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/// One sound event per id, made on first use.
public final class SoundLibrary implements ISoundLibrary {

    private final Map<Identifier, SoundEvent> sounds = new ConcurrentHashMap<>();

    @Override
    public SoundEvent getSound(final Identifier id) {
        // Equal ids return the same instance every time, and the map is never cleared.
        return this.sounds.computeIfAbsent(id, SoundEvent::createVariableRangeEvent);
    }
}
