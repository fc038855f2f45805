package org.belnedex.dsurround.runtime.audio;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.sound.SoundInstanceHandler;

/**
 * The audio emitter for a {@link SoundInstance}. The position is sampled from the instance
 * accessors, so it follows the sound as it moves. Range checks use the {@link SoundInstanceHandler}
 * hearing range at attenuation 0.
 *
 * @param sound          the vanilla sound instance
 * @param hearingRangeSq squared hearing range, cached at construction
 */
record InstanceEmitter(SoundInstance sound, double hearingRangeSq) implements ISoundEmitter {

    InstanceEmitter(final SoundInstance sound) {
        // The range is computed once here, so later changes to the instance do not move it; only
        // the position is re-read on each call.
        this(sound, SoundInstanceHandler.hearingRangeSq(sound, 0));
    }

    @Override
    public Vec3 position() {
        return new Vec3(this.sound.getX(), this.sound.getY(), this.sound.getZ());
    }

    @Override
    public SoundSource category() {
        return this.sound.getSource();
    }

    @Override
    public boolean inRange(final Vec3 listener) {
        // Squared distances avoid a square root; a listener exactly at the range counts as out of
        // range.
        return listener.distanceToSqr(this.sound.getX(), this.sound.getY(), this.sound.getZ()) < this.hearingRangeSq;
    }

    @Override
    public String describe() {
        return AudioUtilities.debugString(this.sound);
    }
}
