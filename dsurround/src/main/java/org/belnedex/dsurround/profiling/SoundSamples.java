package org.belnedex.dsurround.profiling;

import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counters for the audio engine, drained by {@link #take()}. They are written from more
 * than one thread, hence {@link LongAdder}.
 */
public final class SoundSamples {

    /** A count, a total and a peak of elapsed times, taken together. */
    static final class Timed {
        private final LongAdder count = new LongAdder();
        private final LongAdder nanos = new LongAdder();
        /**
         * Elapsed times are never negative, so 0 serves as the peak of no samples.
         */
        private final LongAccumulator peak = new LongAccumulator(Math::max, 0);

        void add(final long elapsed) {
            this.count.increment();
            this.nanos.add(elapsed);
            this.peak.accumulate(elapsed);
        }

        Taken take() {
            // The three are drained one after another, not as one step. An add running at the same
            // time can land partly in this drain and partly in the next.
            return new Taken(this.count.sumThenReset(), this.nanos.sumThenReset(), this.peak.getThenReset());
        }
    }

    record Taken(long count, long nanos, long peak) {
        double meanMSecs() {
            // No samples gives 0.0 instead of NaN. Three samples totalling 6,000,000 ns give 2.0
            // ms.
            return this.count == 0 ? 0.0 : (double) this.nanos / 1_000_000 / this.count;
        }

        double peakMSecs() {
            return (double) this.peak / 1_000_000;
        }
    }

    record Second(Taken starts, long deferred, Taken updates, Taken passes,
            Taken uploads, Taken traces, long shared, long reused, long skipped,
            long sourcesSum, long sourcesPeak) {
    }

    private static final Timed STARTS = new Timed();
    private static final LongAdder DEFERRED = new LongAdder();
    private static final Timed UPDATES = new Timed();
    private static final Timed PASSES = new Timed();
    private static final Timed UPLOADS = new Timed();
    private static final Timed TRACES = new Timed();
    private static final LongAdder SHARED = new LongAdder();
    private static final LongAdder REUSED = new LongAdder();
    private static final LongAdder SKIPPED = new LongAdder();
    private static final LongAdder SOURCES = new LongAdder();
    /**
     * The largest number of sources queried in a single pass since the last drain.
     */
    private static final LongAccumulator SOURCES_PEAK = new LongAccumulator(Math::max, 0);

    /**
     * Volatile because it is set and read from different threads.
     */
    private static volatile boolean recording;
    /** Whether an audio system is running at all. */
    private static volatile boolean available;

    private SoundSamples() {
    }

    public static boolean isRecording() {
        return SoundSamples.recording;
    }

    /** Marks an audio system running or stopped, whether or not a recording is on. */
    public static void setAvailable(final boolean running) {
        SoundSamples.available = running;
    }

    static boolean isAvailable() {
        return SoundSamples.available;
    }

    /**
     * The counters take samples whether or not a recording is on; start() drops whatever built up
     * in between.
     */
    public static void started(final long elapsedNanos) {
        STARTS.add(elapsedNanos);
    }

    public static void deferred() {
        DEFERRED.increment();
    }

    public static void updated(final long elapsedNanos) {
        UPDATES.add(elapsedNanos);
    }

    /** A pass over the sources, with how many were queried. */
    public static void pass(final long elapsedNanos, final int sourcesQueried) {
        PASSES.add(elapsedNanos);
        SOURCES.add(sourcesQueried);
        SOURCES_PEAK.accumulate(sourcesQueried);
    }

    public static void uploaded(final long elapsedNanos) {
        UPLOADS.add(elapsedNanos);
    }

    public static void traced(final long elapsedNanos) {
        TRACES.add(elapsedNanos);
    }

    public static void shared() {
        SHARED.increment();
    }

    public static void reused() {
        REUSED.increment();
    }

    public static void skipped() {
        SKIPPED.increment();
    }

    /** Sets the recording on, dropping any counters a previous recording left unflushed. */
    static void start() {
        // The drained values are thrown away on purpose, so the first second starts from zero.
        take();
        SoundSamples.recording = true;
    }

    /** Sets the recording off. */
    static void stop() {
        SoundSamples.recording = false;
    }

    /** Drains all counters, resetting them. */
    static Second take() {
        return new Second(
                STARTS.take(), DEFERRED.sumThenReset(),
                UPDATES.take(), PASSES.take(), UPLOADS.take(), TRACES.take(),
                SHARED.sumThenReset(), REUSED.sumThenReset(), SKIPPED.sumThenReset(),
                SOURCES.sumThenReset(), SOURCES_PEAK.getThenReset());
    }
}
