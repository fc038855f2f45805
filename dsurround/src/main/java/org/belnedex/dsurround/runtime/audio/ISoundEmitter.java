package org.belnedex.dsurround.runtime.audio;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A sound with a location.
 */
public interface ISoundEmitter {

    /** Where it is, in world space. */
    Vec3 position();

    /** Which sound category it belongs to. */
    SoundSource category();

    /** Whether {@code listener} is within range of the emitter. */
    boolean inRange(Vec3 listener);

    /**
     * Text about the emitter. What it contains is left to each implementation.
     */
    String describe();
}
