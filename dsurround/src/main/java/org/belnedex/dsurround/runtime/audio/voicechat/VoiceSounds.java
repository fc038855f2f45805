package org.belnedex.dsurround.runtime.audio.voicechat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.logging.LogThrottle;
import org.belnedex.dsurround.runtime.audio.ISourceProvider;
import org.belnedex.dsurround.runtime.audio.SourceProviders;

/**
 * Applies the listener's sound effects to the voices heard over voice chat. The OpenAL calls live behind
 * {@link OpenALBackend}; every decision about <em>whether</em> a voice is processed lives in {@link #onSound} and
 * {@link Voice}, where it can be exercised without a context.
 */
public final class VoiceSounds implements ISourceProvider {

    /**
     * How long a channel may go unheard before it is forgotten.
     */
    static final long FORGET_AFTER_NANOS = TimeUnit.SECONDS.toNanos(5);

    private final Backend backend;
    private final LongSupplier clock;
    private final LogThrottle<Object> errors;

    /**
     * Replaced on context events and read without a lock by onSound, diagnostics and forEachDue.
     */
    private volatile @Nullable VoiceFactory factory;
    private volatile boolean hasContext;

    /**
     * Lets forEachDue remove and iterate entries while onSound puts them.
     */
    private final Map<UUID, Channel> channels = new ConcurrentHashMap<>();

    /**
     * Seams injected so the whole thing can be driven without OpenAL.
     */
    interface Backend {

        /** Opens the resources behind the seam, or refuses — {@code null} means processing silently does not happen. */
        @Nullable
        VoiceFactory open(long device);

        /** Whether processing is switched on this instant. */
        boolean isActive();
    }

    interface VoiceFactory {

        Voice create(int sourceId, Vec3 emitter);

        /**
         * The sends that have an effect slot, shown in the diagnostics so it can be seen from outside that the service is working.
         */
        int sends();

        void close();
    }

    /**
     * A processed voice, handed to the sound system whenever it is due.
     */
    interface Voice extends Callable<Void> {

        int sourceId();

        void start();

        void update(Vec3 emitter);

        void stop();

        boolean shouldExecute();
    }

    private static final class Channel {
        final Voice voice;
        /**
         * Written by onSound and read by forEachDue, which ages channels out against it.
         */
        volatile long lastHeard;

        Channel(final Voice voice, final long now) {
            this.voice = voice;
            this.lastHeard = now;
        }
    }

    public static VoiceSounds create(final IModLog logger) {
        final var sounds = new VoiceSounds(new OpenALBackend(logger), System::nanoTime, logger);
        SourceProviders.register(sounds);
        ICollectDiagnostics.EVENT.register(
                event -> event.add(CollectDiagnosticsEvent.Section.Systems, sounds.diagnostics()));
        return sounds;
    }

    VoiceSounds(final Backend backend, final LongSupplier clock, final IModLog logger) {
        this.backend = backend;
        this.clock = clock;
        this.errors = LogThrottle.firstN(logger, "voice chat sound errors", null, 10);
    }

    /**
     * A new context gets a new factory; the voices opened against the old one are dropped.
     */
    public void onContextCreated(final long device) {
        // The factory goes first, so an onSound in between returns early instead of opening a
        // voice against the old context. The old voices are dropped without stop.
        this.factory = null;
        this.channels.clear();
        this.factory = this.backend.open(device);
        // Set after open, so diagnostics can tell a context the backend refused from no context at
        // all.
        this.hasContext = true;
    }

    /**
     * Releases what was opened against the context that went away.
     */
    public void onContextDestroyed() {
        final var current = this.factory;
        this.hasContext = false;
        this.factory = null;
        // Channels are dropped before the factory is closed. A close failure is only logged, so
        // teardown always completes.
        this.channels.clear();
        if (current != null) {
            try {
                current.close();
            } catch (final Throwable t) {
                this.errors.error(t, "Unable to silence voice chat's effects");
            }
        }
    }

    /** One line on what this does, for someone with no other way of knowing whether it does anything. */
    String diagnostics() {
        final var current = this.factory;
        if (current == null)
            return this.hasContext
                    ? "Voice chat: not processed"  // a context is up, and the backend could not open against it
                    : "Voice chat: not connected"; // no context at all, so there is nothing to attach to
        if (!this.backend.isActive())
            return "Voice chat: processing off";
        return "Voice chat: %d voices (sends: %d)".formatted(this.channels.size(), current.sends());
    }

    /**
     * A voice sound was played. A {@code null} position, or processing switched off, stops the channel's voice;
     * otherwise the voice is updated, or opened anew when the channel has none or its source changed.
     */
    public void onSound(final UUID channelId, final int sourceId, final @Nullable Vec3 emitter) {
        final var current = this.factory;
        if (current == null)
            return;
        try {
            final var channel = this.channels.get(channelId);
            // isActive is asked on every sound, so switching processing off drops each voice at
            // its next sound.
            if (emitter == null || !this.backend.isActive()) {
                // Nothing to place, or not wanted: drop the voice.
                if (channel != null) {
                    // Removed before stop, so a stop that throws still leaves the channel
                    // forgotten.
                    this.channels.remove(channelId);
                    channel.voice.stop();
                }
                return;
            }
            // A new source id for the channel stops the old voice and opens a fresh one, which put
            // then stores in its place.
            if (channel == null || channel.voice.sourceId() != sourceId) {
                if (channel != null)
                    channel.voice.stop();
                final var voice = current.create(sourceId, emitter);
                voice.start();
                this.channels.put(channelId, new Channel(voice, this.clock.getAsLong()));
            } else {
                channel.voice.update(emitter);
                // Only a played sound refreshes this; silence beyond FORGET_AFTER_NANOS ends the
                // voice in forEachDue.
                channel.lastHeard = this.clock.getAsLong();
            }
        } catch (final Throwable t) {
            // A filter not applied is quieter than a dead client.
            this.errors.error(t, "Unable to apply sound effects to a voice");
        }
    }

    @Override
    public void forEachDue(final Consumer<Callable<?>> action) {
        // Most ticks have no one talking.
        if (this.channels.isEmpty())
            return;
        final var now = this.clock.getAsLong();
        this.channels.values().removeIf(c -> {
            // The gap must be strictly more than 5 s. Heard at 0 and checked at 5.0 s, the voice
            // stays; checked at 5.1 s, it is stopped and removed.
            final var forgotten = now - c.lastHeard > FORGET_AFTER_NANOS;
            if (forgotten)
                c.voice.stop();
            return forgotten;
        });
        // shouldExecute advances the voice's pass count, so it is asked once per pass; for a
        // SourceContext that makes each voice due every 4th pass.
        for (var channel : this.channels.values())
            if (channel.voice.shouldExecute())
                action.accept(channel.voice);
    }
}
