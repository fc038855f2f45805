package org.belnedex.dsurround.runtime.audio.effects;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.system.MemoryUtil;

/**
 * The sound effects of one OpenAL context: an EFX auxiliary effect slot per send, each holding a reverb of
 * its own decay, from the shortest to the longest, and a low-pass filter that carries the gains to a
 * source's direct path and sends.
 */
public final class Efx {

    /**
     * Its length caps the sends, and send i gets DECAY_SECONDS[i], so shorter reflections reach
     * the shorter reverbs.
     */
    private static final float[] DECAY_SECONDS = {0.15F, 0.55F, 1.68F, 4.14F};

    private final long context;
    private final int[] slots;
    private final int filter;
    private final int updateMillis;

    private Efx(final long context, final int[] slots, final int filter, final int updateMillis) {
        this.context = context;
        this.slots = slots;
        this.filter = filter;
        this.updateMillis = updateMillis;
    }

    /**
     * Creates the effects in the context current on this thread, one slot for each of up to {@code sends}
     * auxiliary sends.
     */
    public static Efx create(final int sends) {
        final long context = currentContext();
        // With no current context the device stays NULL and creation fails below.
        final long device = context == MemoryUtil.NULL ? MemoryUtil.NULL : ALC10.alcGetContextsDevice(context);
        if (device == MemoryUtil.NULL || !ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX"))
            throw new IllegalStateException("No current OpenAL context with EFX support");

        // A negative request gives no slots; a request above 4 is cut to 4.
        final int[] slots = new int[Math.clamp(sends, 0, DECAY_SECONDS.length)];
        for (int i = 0; i < slots.length; i++) {
            final int effect = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_EAXREVERB);
            EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DECAY_TIME, DECAY_SECONDS[i]);
            slots[i] = EXTEfx.alGenAuxiliaryEffectSlots();
            // Send gains then reach the reverb as the trace sets them, without OpenAL adjusting
            // them for distance.
            EXTEfx.alAuxiliaryEffectSloti(slots[i], EXTEfx.AL_EFFECTSLOT_AUXILIARY_SEND_AUTO, AL10.AL_FALSE);
            EXTEfx.alAuxiliaryEffectSloti(slots[i], EXTEfx.AL_EFFECTSLOT_EFFECT, effect);
        }
        // One filter serves every send and the direct path. OpenAL copies a filter's settings when
        // it is attached, so reshaping it between attachments is allowed.
        final int filter = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        // alGetError reports and clears the error left since the last read, so one check covers
        // every call above.
        check("creating the effects");

        // Changes reach the mix at the device's next update
        final int refresh = ALC10.alcGetInteger(device, ALC10.ALC_REFRESH);
        // ALC_REFRESH is in hertz, so 50 gives 20 ms. A reported 0 is treated as 1 and gives 1000
        // ms.
        return new Efx(context, slots, filter, 1000 / Math.max(1, refresh));
    }

    /**
     * The number of sends that have an effect slot.
     */
    public int sends() {
        return this.slots.length;
    }

    /**
     * Milliseconds between two updates of the device's mix.
     */
    public int updateMillis() {
        return this.updateMillis;
    }

    /**
     * Whether the context the effects live in is current on this thread.
     */
    public boolean isCurrent() {
        return currentContext() == this.context;
    }

    /**
     * Silences every effect slot.
     */
    public void mute() {
        for (final int slot : this.slots)
            EXTEfx.alAuxiliaryEffectSlotf(slot, EXTEfx.AL_EFFECTSLOT_GAIN, 0F);
        check("muting the effects");
    }

    /**
     * Routes {@code source} through the effects: send {@code i} to slot {@code i} at {@code sendGains[i]},
     * and the direct path with its high frequencies scaled by {@code directGainHF}.
     */
    public void apply(final int source, final float[] sendGains, final float directGainHF) {
        // Sends pass all high frequencies. Only their gain varies per slot, and it is set before
        // each attachment because the filter is shared.
        EXTEfx.alFilterf(this.filter, EXTEfx.AL_LOWPASS_GAINHF, 1F);
        for (int i = 0; i < this.slots.length; i++) {
            EXTEfx.alFilterf(this.filter, EXTEfx.AL_LOWPASS_GAIN, sendGains[i]);
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, this.slots[i], i, this.filter);
        }
        EXTEfx.alFilterf(this.filter, EXTEfx.AL_LOWPASS_GAIN, 1F);
        // The direct path keeps full gain and loses only high frequencies.
        EXTEfx.alFilterf(this.filter, EXTEfx.AL_LOWPASS_GAINHF, directGainHF);
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, this.filter);
        check("routing a source through the effects");
    }

    /**
     * Takes {@code source} out of the effects.
     */
    public void clear(final int source) {
        for (int i = 0; i < this.slots.length; i++)
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, EXTEfx.AL_EFFECTSLOT_NULL, i, EXTEfx.AL_FILTER_NULL);
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
        check("taking a source out of the effects");
    }

    private static long currentContext() {
        // A context set for this thread alone takes precedence over the process-wide one.
        final long context = EXTThreadLocalContext.alcGetThreadContext();
        return context != MemoryUtil.NULL ? context : ALC10.alcGetCurrentContext();
    }

    private static void check(final String what) {
        final int error = AL10.alGetError();
        if (error != AL10.AL_NO_ERROR)
            throw new IllegalStateException("OpenAL error 0x%x while %s".formatted(error, what));
    }
}
