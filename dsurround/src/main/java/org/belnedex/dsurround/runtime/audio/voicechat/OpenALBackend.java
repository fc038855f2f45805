/*
 * Sets up enhanced sound processing for voice chat on an OpenAL device and wraps each voice source
 * in a SourceContext. open checks that enhanced sounds are enabled and tries to get at least four
 * auxiliary sends. It then builds one Efx sized to that count and returns a factory whose voices
 * all share that Efx. Any failure yields null, so voices play unprocessed. Each voice pairs a
 * movable VoiceEmitter with its context: start runs the context, update moves the emitter and then
 * ticks, and stop disables it.
 */
package org.belnedex.dsurround.runtime.audio.voicechat;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.openal.SOFTHRTF;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.lib.function.SingletonSupplier;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.profiling.SoundSamples;
import org.belnedex.dsurround.runtime.audio.AudioUtilities;
import org.belnedex.dsurround.runtime.audio.EnhancedSoundProcessor;
import org.belnedex.dsurround.runtime.audio.SourceContext;
import org.belnedex.dsurround.runtime.audio.effects.Efx;

final class OpenALBackend implements VoiceSounds.Backend {

    private static final SingletonSupplier<Configuration.EnhancedSounds> CONFIG =
            SingletonSupplier.from(() -> ContainerManager.resolve(Configuration.EnhancedSounds.class));

    private static final long MAX_MUTE_WAIT_MILLIS = 100L;

    private final IModLog logger;

    OpenALBackend(IModLog logger) {
        this.logger = logger;
    }

    @Override
    public @Nullable VoiceSounds.VoiceFactory open(long device) {
        if (!AudioUtilities.doEnhancedSounds())
            return null;
        try {
            // Efx is sized by this count, so the device reset inside requestSends has to happen
            // before Efx.create.
            final int sends = this.requestSends(device);
            final Efx efx = Efx.create(sends);
            this.logger.info("Enhanced sound processing for voice chat ready (aux sends: %d)", sends);

            return new VoiceSounds.VoiceFactory() {

                @Override
                public VoiceSounds.Voice create(int id, Vec3 position) {
                    return new ContextVoice(id, efx, position);
                }

                @Override
                public int sends() {
                    return efx.sends();
                }

                @Override
                public void close() {
                    // If efx.isCurrent() is false, close neither mutes nor waits.
                    if (!efx.isCurrent())
                        return;
                    efx.mute();
                    // Give the effect updates time to apply the mute, bounded by MAX_MUTE_WAIT_MILLIS
                    try {
                        // With a 30 ms update interval this sleeps 60 ms. With 80 ms the doubled
                        // 160 ms is capped at 100 ms.
                        Thread.sleep(Math.min(2L * efx.updateMillis(), MAX_MUTE_WAIT_MILLIS));
                    } catch (final InterruptedException ignored) {
                        // Restores the interrupt flag so the caller still sees the interruption.
                        Thread.currentThread().interrupt();
                    }
                }
            };
        } catch (final Throwable t) {
            // The catch takes Throwable, so errors from native calls end here as well as
            // exceptions.
            this.logger.error(t, "Unable to set up enhanced sound processing for voice chat; voices will play without it");
            return null;
        }
    }

    @Override
    public boolean isActive() {
        // Requires both the voice chat config flag and an available processor.
        return CONFIG.get().enableVoiceChatProcessing && EnhancedSoundProcessor.isAvailable();
    }

    // Asks the device for at least 4 auxiliary sends by resetting it, when the extension allows
    private int requestSends(long device) {
        int sends = ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS);
        // A reset is tried only when fewer than four sends exist and the ALC_SOFT_HRTF extension,
        // which supplies alcResetDeviceSOFT, is present.
        if (sends < 4 && ALC10.alcIsExtensionPresent(device, "ALC_SOFT_HRTF")) {
            // The attribute list is key, then value, then a terminating 0.
            if (SOFTHRTF.alcResetDeviceSOFT(device, new int[]{EXTEfx.ALC_MAX_AUXILIARY_SENDS, 4, 0}))
                sends = ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS);
            else {
                // On a failed reset the original send count is kept and returned.
                final int error = ALC10.alcGetError(device);
                this.logger.warn("Unable to raise voice chat's auxiliary sends (error %d); using %d", error, sends);
            }
        }
        return sends;
    }

    private static final class ContextVoice implements VoiceSounds.Voice {

        private final VoiceEmitter emitter;
        private final SourceContext context;

        ContextVoice(int id, Efx efx, Vec3 position) {
            this.emitter = new VoiceEmitter(position);
            this.context = new SourceContext(id, efx, this.emitter);
        }

        @Override
        public int sourceId() {
            return this.context.getId();
        }

        @Override
        public void start() {
            this.context.exec();
        }

        @Override
        public void update(Vec3 position) {
            // The timing covers both the move and the tick, and the total is reported to
            // SoundSamples.
            final long started = System.nanoTime();
            // The emitter is moved before the tick, so the tick works from the new position.
            this.emitter.moveTo(position);
            this.context.tick();
            SoundSamples.updated(System.nanoTime() - started);
        }

        @Override
        public void stop() {
            this.context.disable();
        }

        @Override
        public boolean shouldExecute() {
            return this.context.shouldExecute();
        }

        @Override
        public Void call() {
            return this.context.call();
        }
    }
}
