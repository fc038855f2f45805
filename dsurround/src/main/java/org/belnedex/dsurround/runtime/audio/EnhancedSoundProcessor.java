package org.belnedex.dsurround.runtime.audio;

import java.util.concurrent.Callable;

import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.belnedex.dsurround.eventing.IClientTickEnd;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.logging.LogThrottle;
import org.belnedex.dsurround.profiling.SoundSamples;

/**
 * Runs the enhanced sound processing: at the end of each client tick, while it is switched on and a world is
 * loaded, hands every update the {@link SourceProviders} have due to the sources.
 */
public final class EnhancedSoundProcessor {

    /**
     * Written on each tick end and on disconnect, and read through isAvailable without a lock,
     * hence volatile.
     */
    private static volatile boolean available;

    private final LogThrottle<Object> errors;

    // Sources queried in the current pass
    private int queried;

    public EnhancedSoundProcessor(final IModLog logger) {
        // Only the first 10 failures are logged, so a source that fails every pass cannot flood
        // the log.
        this.errors = LogThrottle.firstN(logger, "sound processing errors", null, 10);
        IClientTickEnd.EVENT.register(client -> this.process());
        IClientDisconnect.EVENT.register(client -> available = false);
    }

    /**
     * Whether the processing is running: switched on, with a world to trace sounds in.
     */
    public static boolean isAvailable() {
        return available;
    }

    private void process() {
        // Recomputed every tick, so switching off or leaving the world stops processing on the
        // next tick.
        available = AudioUtilities.doEnhancedSounds() && GameUtils.isInGame();
        SoundSamples.setAvailable(available);
        if (available) {
            final long started = System.nanoTime();
            this.queried = 0;
            SourceProviders.forEachDue(this::run);
            SoundSamples.pass(System.nanoTime() - started, this.queried);
        }
    }

    private void run(final Callable<?> update) {
        this.queried++;
        try {
            update.call();
        } catch (final Exception e) {
            // A failing update is logged and the rest of the pass goes on.
            this.errors.error(e, "Unable to update a sound source");
        }
    }
}
