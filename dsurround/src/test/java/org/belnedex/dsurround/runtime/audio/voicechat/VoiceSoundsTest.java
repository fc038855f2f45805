/*
 * Tests VoiceSounds against a fake backend and voice factory that log every call, with a clock the
 * test sets by hand through now. Each fake voice records start, update, stop and call along with
 * its source id, so the assertions compare the exact sequence of calls. Two switches steer the
 * backend: active reports whether processing is on, and refuse makes open() return no factory. The
 * tests follow a voice's life on one channel, forgetting after FORGET_AFTER_NANOS, and dropping
 * sounds while processing is off or the context was refused.
 */
package org.belnedex.dsurround.runtime.audio.voicechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.lib.Library;

class VoiceSoundsTest {

    private static final Vec3 AT = new Vec3(1, 2, 3);

    /**
     * Calls are kept in the order they were made, for comparison with List.of(...).
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Nanoseconds returned by the clock passed to VoiceSounds. The clock starts at 0.
     */
    private long now;
    private boolean active = true;
    private boolean refuse;

    /**
     * create() hands back a logging voice, sends() = 2 shows up as "(sends: 2)" in the
     * diagnostics, and close() logs "close".
     */
    private final VoiceSounds.VoiceFactory factory = new VoiceSounds.VoiceFactory() {
        @Override
        public VoiceSounds.Voice create(final int sourceId, final Vec3 emitter) {
            return voice(sourceId);
        }

        @Override
        public int sends() {
            return 2;
        }

        @Override
        public void close() {
            VoiceSoundsTest.this.calls.add("close");
        }
    };

    private final VoiceSounds sounds = new VoiceSounds(new VoiceSounds.Backend() {
        @Override
        public VoiceSounds.VoiceFactory open(final long device) {
            // With refuse set, open() returns null, which is how the backend declines a context.
            return VoiceSoundsTest.this.refuse ? null : VoiceSoundsTest.this.factory;
        }

        @Override
        public boolean isActive() {
            return VoiceSoundsTest.this.active;
        }
    }, () -> this.now, Library.LOGGER);

    /**
     * shouldExecute() is always true, so every update forEachDue offers runs. call() logs "call
     * <id>".
     */
    private VoiceSounds.Voice voice(final int id) {
        return new VoiceSounds.Voice() {
            @Override
            public int sourceId() {
                return id;
            }

            @Override
            public void start() {
                VoiceSoundsTest.this.calls.add("start " + id);
            }

            @Override
            public void update(final Vec3 emitter) {
                VoiceSoundsTest.this.calls.add("update " + id);
            }

            @Override
            public void stop() {
                VoiceSoundsTest.this.calls.add("stop " + id);
            }

            @Override
            public boolean shouldExecute() {
                return true;
            }

            @Override
            public Void call() {
                VoiceSoundsTest.this.calls.add("call " + id);
                return null;
            }
        };
    }

    /**
     * Runs each due update. Voices implement Callable<Void>, hence the cast, and a checked
     * exception is rethrown as AssertionError to fail the test.
     */
    private void runDue() {
        this.sounds.forEachDue(update -> {
            try {
                ((Callable<?>) update).call();
            } catch (final Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void aChannelKeepsItsVoiceOnOneSourceOpensAnotherOnANewSourceAndStopsItWithoutAPlace() {
        final UUID channel = UUID.randomUUID();
        // Creates the context with device handle 1.
        this.sounds.onContextCreated(1);
        this.sounds.onSound(channel, 1, AT);
        // The same channel and the same source update the existing voice: "update 1".
        this.sounds.onSound(channel, 1, AT);
        // A new source on the same channel stops the old voice and starts another: "stop 1",
        // "start 2".
        this.sounds.onSound(channel, 2, AT);
        // A null position stops the channel's voice and leaves 0 voices.
        this.sounds.onSound(channel, 2, null);
        assertEquals(List.of("start 1", "update 1", "stop 1", "start 2", "stop 2"), this.calls);
        assertEquals("Voice chat: 0 voices (sends: 2)", this.sounds.diagnostics());
    }

    @Test
    void aChannelUnheardForLongerThanTheLimitIsForgotten() {
        this.sounds.onContextCreated(1);
        this.sounds.onSound(UUID.randomUUID(), 1, AT);
        // Voice 1 was last heard at 0, so at this moment it is exactly FORGET_AFTER_NANOS old.
        // Voice 2 is heard now.
        this.now = VoiceSounds.FORGET_AFTER_NANOS;
        this.sounds.onSound(UUID.randomUUID(), 2, AT);
        runDue();
        // One nanosecond past the limit, voice 1 is too old and stops, while voice 2 (age 1 ns)
        // still runs.
        this.now++;
        runDue();
        // Both voices are due at the limit (in the channels' order); past it, the older one stops and only the newer one is.
        assertEquals(List.of("start 1", "start 2"), this.calls.subList(0, 2));
        // Compared as a set, because the two channels are random UUIDs and their order is not
        // fixed.
        assertEquals(Set.of("call 1", "call 2"), Set.copyOf(this.calls.subList(2, 4)));
        assertEquals(List.of("stop 1", "call 2"), this.calls.subList(4, this.calls.size()));
        assertEquals("Voice chat: 1 voices (sends: 2)", this.sounds.diagnostics());
    }

    @Test
    void soundsAreDroppedWhileProcessingIsOffOrTheBackendRefusedTheContext() {
        final UUID channel = UUID.randomUUID();
        this.sounds.onContextCreated(1);
        this.sounds.onSound(channel, 1, AT);
        // Once processing is off, the repeated sound is dropped, so no "update 1" is logged.
        this.active = false;
        this.sounds.onSound(channel, 1, AT);
        assertEquals("Voice chat: processing off", this.sounds.diagnostics());

        // Destroying the context stops the live voice and closes the factory, which gives "stop 1"
        // and "close".
        this.sounds.onContextDestroyed();
        assertEquals("Voice chat: not connected", this.sounds.diagnostics());
        this.active = true;
        // The backend now refuses the new context, so the next sound starts no voice and the
        // diagnostics read "not processed".
        this.refuse = true;
        this.sounds.onContextCreated(1);
        this.sounds.onSound(channel, 1, AT);
        assertEquals("Voice chat: not processed", this.sounds.diagnostics());
        assertEquals(List.of("start 1", "stop 1", "close"), this.calls);
    }
}
