/*
 * Adapts a voice's position to the ISoundEmitter interface. It is always in the voice category and
 * in range of any listener, and moveTo can change its position.
 */
package org.belnedex.dsurround.runtime.audio.voicechat;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.runtime.audio.ISoundEmitter;

final class VoiceEmitter implements ISoundEmitter {

    /**
     * Volatile, so reads of position see the latest moveTo without locking.
     */
    private volatile Vec3 position;

    VoiceEmitter(Vec3 position) {
        this.position = position;
    }

    void moveTo(Vec3 position) {
        this.position = position;
    }

    @Override
    public Vec3 position() {
        return this.position;
    }

    @Override
    public SoundSource category() {
        return SoundSource.VOICE;
    }

    @Override
    public boolean inRange(Vec3 listener) {
        return true;
    }

    @Override
    public String describe() {
        return "voice at " + this.position;
    }
}
