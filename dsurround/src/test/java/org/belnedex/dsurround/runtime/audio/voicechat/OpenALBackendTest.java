/*
 * Checks that a voice created by OpenALBackend sends a short click into a room's reverb, using
 * OpenAL Soft's loopback device so that samples are rendered straight into a float buffer and no
 * sound card is needed. click() builds a source that plays a 10 ms burst. tail() replays that
 * source and measures the energy that arrives after the burst has ended. The test expects silence
 * before the voice starts, a clear reverb tail while it runs, and a tail under a thousandth of
 * that once it stops. The context must be current on the test thread before either helper runs.
 */
package org.belnedex.dsurround.runtime.audio.voicechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.openal.SOFTLoopback;
import org.lwjgl.system.MemoryUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.lib.Library;
import org.belnedex.dsurround.runtime.audio.SourceContextTest;

/// Renders what a voice sounds like through OpenAL Soft's loopback device.
class OpenALBackendTest {

    /**
     * Every sample count below comes from this rate: RATE / 100 = 480 samples (10 ms), RATE / 20 =
     * 2400 frames (50 ms), RATE * 35 / 100 = 16800 frames (350 ms).
     */
    private static final int RATE = 48000;

    // A 10 ms click on a new source
    private static int click() {
        // This is a flat mono burst with 480 samples at 16000, about half of the 16-bit range,
        // uploaded at the same rate as the device.
        final short[] samples = new short[RATE / 100];
        Arrays.fill(samples, (short) 16000);
        final int buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, samples, RATE);
        final int source = AL10.alGenSources();
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        return source;
    }

    // What is heard from 50 to 400 ms after the source starts, well after the click itself
    private static double tail(final long device, final int source) {
        // Rewinding returns the source to its initial state, so each measurement plays the click
        // from its first sample again.
        AL10.alSourceRewind(source);
        AL10.alSourcePlay(source);
        // The buffer holds 96000 floats. The measured window needs only 2 channels × 16800 frames
        // = 33600 of them.
        final FloatBuffer out = BufferUtils.createFloatBuffer(2 * RATE);
        // This first 50 ms render is discarded. It holds the 10 ms click and its direct sound, so
        // only the second render is measured.
        SOFTLoopback.alcRenderSamplesSOFT(device, out, RATE / 20);
        // Resets position and limit so that the second render writes from index 0 over the first.
        out.clear();
        SOFTLoopback.alcRenderSamplesSOFT(device, out, RATE * 35 / 100);
        double energy = 0;
        // Sums the squares of both interleaved stereo channels across the whole 350 ms window.
        for (int i = 0; i < 2 * RATE * 35 / 100; i++)
            energy += out.get(i) * out.get(i);
        return energy;
    }

    @Test
    void aVoiceInARoomIsHeardThroughTheReverbUntilStopped() {
        // Boots the client and builds a room around (0, 64, 0), so the voice placed just beside it
        // has walls to reverberate from.
        Main.boot();
        SourceContextTest.room(Minecraft.getInstance().level, new BlockPos(0, 64, 0), 4);
        // A null device name opens the default loopback device.
        final long device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
        // These attributes request stereo float output at RATE, which matches the two floats per
        // frame read in tail(). The 0 ends the attribute list.
        final long context = ALC10.alcCreateContext(device, new int[] {
                SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
                SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_FLOAT_SOFT, ALC10.ALC_FREQUENCY, RATE, 0});
        // Makes the context current only for this thread, so every AL call in the helpers goes to
        // it.
        EXTThreadLocalContext.alcSetThreadContext(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        try {
            final int source = click();
            final VoiceSounds.Voice voice = new OpenALBackend(Library.LOGGER).open(device).create(source, new Vec3(1.5, 65, 0.5));
            // The voice has not started yet, so nothing can arrive after the 50 ms skip. The
            // energy must be exactly zero.
            assertEquals(0.0, tail(device, source));
            voice.start();
            final double reverb = tail(device, source);
            // Summed squared energy above 1.0 counts as an audible tail.
            assertTrue(reverb > 1.0, "reverb " + reverb);
            voice.stop();
            // What rings on is the room's reverb dying away from the last play
            assertTrue(tail(device, source) < reverb * 1e-3);
        } finally {
            // Clears the thread's current context before that context is destroyed.
            EXTThreadLocalContext.alcSetThreadContext(MemoryUtil.NULL);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
        }
    }
}
