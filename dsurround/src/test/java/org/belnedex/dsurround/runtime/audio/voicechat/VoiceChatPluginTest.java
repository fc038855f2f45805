/*
 * Drives the voice chat plugin through PluginManager events on OpenAL Soft's no-output device and
 * checks the results. It checks the diagnostics line, the four EAX reverb effect slots, one voice
 * per channel, and when the player's own voice is played back. The device and context are opened
 * once for the class and shared by the test. restore() resets the two config flags the test
 * changes. The events must come in order: the context is created, a channel sounds, the client
 * connects, the client's own sound is fired, and the context is destroyed.
 */
package org.belnedex.dsurround.runtime.audio.voicechat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.audiochannel.ClientLocationalAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.CreateOpenALContextEvent;
import de.maxhenkel.voicechat.api.events.DestroyOpenALContextEvent;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;
import de.maxhenkel.voicechat.plugins.PluginManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.system.MemoryUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;

/// Plays the voice chat mod on OpenAL Soft's output-less device (`ALSOFT_DRIVERS=null`, set by the build).
class VoiceChatPluginTest {

    private static long device;
    private static long context;

    @BeforeAll
    static void openDevice() {
        // Opens the null backend's device by name. The assertion below fails early if OpenAL Soft
        // could not open it.
        device = ALC10.alcOpenDevice("No Output");
        assertNotEquals(MemoryUtil.NULL, device);
        // Null attributes give the context its default settings.
        context = ALC10.alcCreateContext(device, (int[]) null);
        EXTThreadLocalContext.alcSetThreadContext(context);
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    @AfterAll
    static void closeDevice() {
        EXTThreadLocalContext.alcSetThreadContext(MemoryUtil.NULL);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
    }

    @AfterEach
    void restore() {
        // Both flags are changed partway through the test. Resetting them keeps later tests on
        // their defaults.
        Client.Config.diagnostics.voiceChatHearSelf = false;
        Client.Config.enhancedSounds.enableEnhancedSounds = true;
    }

    /**
     * Raises the diagnostics event to collect lines and takes the first Systems line that starts
     * with "Voice chat:". orElseThrow fails the test if the plugin wrote no such line.
     */
    private static String voiceLine() {
        final CollectDiagnosticsEvent event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        return event.getSectionText(CollectDiagnosticsEvent.Section.Systems).stream()
                .filter(l -> l.startsWith("Voice chat:")).findFirst().orElseThrow();
    }

    @Test
    void voicesAreRoutedThroughTheEffectsAndTheOwnVoiceIsPlayedBackOnlyWhenAsked() {
        Main.boot();
        Main.tick();

        // Without a context to create them in, the effects are not set up.
        PluginManager.fire(new CreateOpenALContextEvent(MemoryUtil.NULL, device));
        assertEquals("Voice chat: not processed", voiceLine());

        // With a real context, the plugin reports four reverb sends.
        PluginManager.fire(new CreateOpenALContextEvent(context, device));
        assertEquals("Voice chat: 0 voices (sends: 4)", voiceLine());
        // Reads slot ids 1 to 4. This relies on them being the four slots the plugin created in
        // this fresh context, each holding an EAX reverb effect.
        for (int slot = 1; slot <= 4; slot++) {
            final int effect = EXTEfx.alGetAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_EFFECT);
            assertEquals(EXTEfx.AL_EFFECT_EAXREVERB, EXTEfx.alGetEffecti(effect, EXTEfx.AL_EFFECT_TYPE));
        }

        final int source = AL10.alGenSources();
        final UUID channel = UUID.randomUUID();
        // The first sound on a new channel opens a voice on this source, which brings the count to
        // 1.
        PluginManager.fire(new OpenALSoundEvent(channel, new Position(3.5, 65, 0.5), source));
        assertEquals("Voice chat: 1 voices (sends: 4)", voiceLine());
        for (int i = 0; i < 8; i++)
            Main.tick();
        // The same channel and source at a new position after eight ticks must update the existing
        // voice, so the count stays at 1.
        PluginManager.fire(new OpenALSoundEvent(channel, new Position(4.5, 65, 0.5), source));
        assertEquals("Voice chat: 1 voices (sends: 4)", voiceLine());
        // None of the routing calls may have left an AL error.
        assertEquals(AL10.AL_NO_ERROR, AL10.alGetError());

        final VoicechatClientApi api = new VoicechatClientApi();
        PluginManager.fire(new ClientVoicechatConnectionEvent(api, true));
        // The connection event makes the plugin open a locational channel for the player's own
        // voice. It is the first channel on the API.
        final ClientLocationalAudioChannel own = api.getChannels().getFirst();
        final short[] audio = {1, 2, 3};
        PluginManager.fire(new ClientSoundEvent(api, audio));
        // While hear-self is off, the player's own audio is not played back.
        assertTrue(own.getPlayed().isEmpty());
        Client.Config.diagnostics.voiceChatHearSelf = true;
        PluginManager.fire(new ClientSoundEvent(api, audio));
        // With hear-self on, the same samples reach the channel unchanged.
        assertArrayEquals(audio, own.getPlayed().getFirst());
        final Vec3 eyes = Minecraft.getInstance().player.getEyePosition();
        // The own-voice channel is placed at the player's eye position.
        assertEquals(new Position(eyes.x, eyes.y, eyes.z), own.getLocation());
        Client.Config.enhancedSounds.enableEnhancedSounds = false;
        PluginManager.fire(new ClientSoundEvent(api, audio));
        // With enhanced sounds off, the sound is not played again, so only the earlier playback
        // remains.
        assertEquals(1, own.getPlayed().size());

        // After the context is destroyed, the diagnostics say "not connected" and all four slots
        // read a gain of zero.
        PluginManager.fire(new DestroyOpenALContextEvent(context));
        assertEquals("Voice chat: not connected", voiceLine());
        for (int slot = 1; slot <= 4; slot++)
            assertEquals(0F, EXTEfx.alGetAuxiliaryEffectSlotf(slot, EXTEfx.AL_EFFECTSLOT_GAIN));
    }
}
