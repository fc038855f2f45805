/*
 * Connects the voice chat mod's client events to VoiceSounds. OpenAL context creation and
 * destruction are forwarded while the event's context is current on the thread, and the earlier
 * context is restored afterwards. Each voice source's sound event is passed on with its position.
 * While connected, the player's own microphone audio can be played back through a locational
 * channel at eye level if the setting is enabled.
 */
package org.belnedex.dsurround.runtime.audio.voicechat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.audiochannel.ClientLocationalAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.CreateOpenALContextEvent;
import de.maxhenkel.voicechat.api.events.DestroyOpenALContextEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.system.MemoryUtil;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.lib.function.SingletonSupplier;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.runtime.audio.AudioUtilities;

@ForgeVoicechatPlugin
public final class VoiceChatPlugin implements VoicechatPlugin {

    private static final IModLog LOGGER = ContainerManager.memoize(IModLog.class);

    private static final SingletonSupplier<Configuration.Diagnostics> CONFIG =
            SingletonSupplier.from(() -> ContainerManager.resolve(Configuration.Diagnostics.class));

    /**
     * Generated once per class load and used as the id of the self-listening channel.
     */
    private static final UUID OWN_VOICE = UUID.randomUUID();

    private final VoiceSounds voices = VoiceSounds.create(LOGGER);
    /**
     * Volatile, so the channel set by onConnection is seen by onMicrophone without locking. It is
     * null while disconnected.
     */
    private volatile ClientLocationalAudioChannel ownVoice;

    @Override
    public String getPluginId() {
        return "dsurround";
    }

    @Override
    public void registerEvents(final EventRegistration registration) {
        registration.registerEvent(CreateOpenALContextEvent.class, this::onCreateContext);
        registration.registerEvent(DestroyOpenALContextEvent.class, this::onDestroyContext);
        registration.registerEvent(OpenALSoundEvent.class, this::onSound);
        registration.registerEvent(ClientVoicechatConnectionEvent.class, this::onConnection);
        registration.registerEvent(ClientSoundEvent.class, this::onMicrophone);
    }

    private void onConnection(ClientVoicechatConnectionEvent event) {
        final VoicechatClientApi api = event.getVoicechat();
        // Each connect makes a new channel at the origin, and playLocalVoice moves it before each
        // playback.
        this.ownVoice = event.isConnected()
                ? api.createLocationalAudioChannel(OWN_VOICE, api.createPosition(0, 0, 0))
                : null;
    }

    private void onMicrophone(ClientSoundEvent event) {
        // Read once into a local, so a disconnect during the call cannot null it between the check
        // and the use.
        final ClientLocationalAudioChannel channel = this.ownVoice;
        if (channel == null || !CONFIG.get().voiceChatHearSelf || !AudioUtilities.doEnhancedSounds())
            return;
        playLocalVoice(channel, event);
    }

    // Plays the microphone audio back from the player's eye position
    private static void playLocalVoice(ClientLocationalAudioChannel channel, ClientSoundEvent event) {
        // Does nothing when no player is present.
        GameUtils.getPlayer().ifPresent(player -> {
            final Vec3 eyes = player.getEyePosition();
            channel.setLocation(event.getVoicechat().createPosition(eyes.x(), eyes.y(), eyes.z()));
            // The raw samples are cloned, so the channel gets its own array rather than the
            // event's.
            channel.play(event.getRawAudio().clone());
        });
    }

    private void onCreateContext(CreateOpenALContextEvent event) {
        // The previous thread context is saved so the finally block can restore it even if
        // onContextCreated throws.
        final long previous = EXTThreadLocalContext.alcGetThreadContext();
        EXTThreadLocalContext.alcSetThreadContext(event.getContext());
        try {
            this.voices.onContextCreated(event.getDevice());
        } finally {
            EXTThreadLocalContext.alcSetThreadContext(previous);
        }
    }

    private void onDestroyContext(DestroyOpenALContextEvent event) {
        final long context = event.getContext();
        // A null context has nothing to make current, so VoiceSounds is told directly.
        if (context == MemoryUtil.NULL) {
            this.voices.onContextDestroyed();
            return;
        }
        final long previous = EXTThreadLocalContext.alcGetThreadContext();
        EXTThreadLocalContext.alcSetThreadContext(context);
        try {
            this.voices.onContextDestroyed();
        } finally {
            EXTThreadLocalContext.alcSetThreadContext(previous);
        }

    }

    private void onSound(OpenALSoundEvent event) {
        final UUID channel = event.getChannelId();
        // Without a channel id there is nothing to key the voice by, so the event is dropped.
        if (channel == null)
            return;
        final Position position = event.getPosition();
        // A missing position is passed on as null rather than turned into a Vec3.
        this.voices.onSound(channel, event.getSource(), position == null ? null
                : new Vec3(position.getX(), position.getY(), position.getZ()));
    }
}
