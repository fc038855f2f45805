package org.belnedex.dsurround.profiling;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.effects.aurora.Aurora;

/**
 * Passes samples of each aurora draw to a recorder, if one is attached.
 *
 * <p>While no sink is attached every call is a single read and a branch.
 */
public final class AuroraSamples {

    /** Receives each draw's samples. */
    @FunctionalInterface
    interface Sink {
        void drawn(Aurora aurora, float strength, double pixels, int screenPixels);
    }

    /**
     * Volatile so that attaching or detaching a recorder on one thread is seen by the next read on
     * another.
     */
    @Nullable
    private static volatile Sink sink;

    private AuroraSamples() {
    }

    /** Whether a recorder is attached. */
    public static boolean isRecording() {
        return sink != null;
    }

    /** Records one draw's samples, if a recorder is attached. */
    public static void drawn(final Aurora aurora, final float strength, final double pixels, final int screenPixels) {
        // The field is read once, so a stop() between the check and the call cannot leave a null
        // to call.
        final var s = sink;
        if (s != null)
            s.drawn(aurora, strength, pixels, screenPixels);
    }

    static void start(final Sink recording) {
        sink = recording;
    }

    static void stop() {
        sink = null;
    }
}
