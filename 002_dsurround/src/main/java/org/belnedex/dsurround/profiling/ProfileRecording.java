/*
 * Captures a JDK Flight Recorder profile of the mod's own events alongside the JDK "profile"
 * configuration, with every event named in PRIVATE disabled. record registers the event types,
 * hooks periodic writers, starts the recording, starts the samplers and writes the environment and
 * feature events once. It then sleeps for the window, stops the samplers, flushes partial totals,
 * dumps to a working file and rewrites that file without PRIVATE events before redacting the home
 * directory. SampleTotals and AuroraTotals are synchronized accumulators: the sampler callbacks
 * fill them, and the one-second periodic writers drain them. warmUp runs a throwaway in-memory
 * recording once and sets the warm flag.
 */
package org.belnedex.dsurround.profiling;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import jdk.jfr.Configuration;
import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordingFile;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.effects.RenderTimers;
import org.belnedex.dsurround.effects.aurora.Aurora;

/**
 * The JDK Flight Recorder: our own events plus the platform events from the
 * JDK's "profile" configuration. The recording is dumped to a working file and
 * then rewritten into the final <code>.jfr</code>, leaving out the events that
 * describe the user's machine, files or network traffic.
 * <p>
 * The user's home directory is redacted from the finished file.
 */
final class ProfileRecording {

    // Events that describe the user's machine, files or network traffic. They
    // are disabled in the recording settings and filtered out of the written
    // file.
    static final Set<String> PRIVATE = Set.of(
            // JVM machinery
            "jdk.JVMInformation",
            "jdk.InitialEnvironmentVariable", "jdk.InitialSystemProperty",
            "jdk.InitialSecurityProperty", "jdk.SecurityPropertyModification",
            "jdk.SecurityProviderService",
            // operating system
            "jdk.OSInformation", "jdk.SystemProcess", "jdk.ProcessStart",
            "jdk.NativeLibrary", "jdk.NativeLibraryLoad", "jdk.NativeLibraryUnload",
            // agents
            "jdk.JavaAgent", "jdk.NativeAgent",
            // network, files, TLS
            "jdk.NetworkUtilization",
            "jdk.FileRead", "jdk.FileWrite", "jdk.FileForce",
            "jdk.SocketRead", "jdk.SocketWrite",
            "jdk.TLSHandshake", "jdk.X509Certificate", "jdk.X509Validation",
            // exceptions, deserialization and thread dumps
            "jdk.JavaExceptionThrow", "jdk.JavaErrorThrow", "jdk.Deserialization",
            "jdk.ThreadDump",
            // recorder, finalizer and module state
            "jdk.ActiveRecording", "jdk.FinalizerStatistics",
            "jdk.ModuleExport", "jdk.ModuleRequire",
            // Minecraft's network events
            "minecraft.NetworkSummary", "minecraft.PacketReceived", "minecraft.PacketSent");

    private ProfileRecording() {
    }

    /**
     * Both record and warmUp build a Recording, which needs the recorder to be available on this
     * JVM.
     */
    static boolean isAvailable() {
        return FlightRecorder.isAvailable();
    }

    // Blocks for the measurement window.
    static void record(Path destination, Duration duration, ProfileEnvironment environment)
            throws IOException, ParseException, InterruptedException {
        // Built before any periodic hook is added, so a failure reading the "profile"
        // configuration throws before there is anything for the finally block to undo.
        HashMap<String, String> settings = settings();
        register();

        // Written to a sibling and deleted afterwards, so that it cannot be
        // mistaken for a report.
        Path working = destination.resolveSibling(destination.getFileName() + ".part");
        // Each hook is kept in a local so that the same object can be handed to
        // removePeriodicEvent in the finally block; a fresh method reference there would be a
        // different object.
        Runnable timers = ProfileRecording::writeTimers;
        FlightRecorder.addPeriodicEvent(RenderTimerEvent.class, timers);
        Runnable frames = ProfileRecording::writeFrames;
        FlightRecorder.addPeriodicEvent(FramesEvent.class, frames);
        // Shared between the RandomBlockSamples callback, which calls add, and the periodic flush,
        // which calls write; both methods synchronize on this object.
        SampleTotals samples = new SampleTotals();
        Runnable flush = samples::write;
        FlightRecorder.addPeriodicEvent(RandomBlockSamplesEvent.class, flush);
        AuroraTotals auroras = new AuroraTotals();
        Runnable flushAuroras = auroras::write;
        FlightRecorder.addPeriodicEvent(AuroraEvent.class, flushAuroras);
        Runnable writeSounds = ProfileRecording::writeSounds;
        FlightRecorder.addPeriodicEvent(EnhancedSoundsEvent.class, writeSounds);

        try {
            // Closed before the working file is read back, so the dump is complete by then.
            try (Recording recording = new Recording(settings)) {
                recording.setName("Dynamic Surroundings");
                // Spooled to disk rather than held in memory.
                recording.setToDisk(true);
                enableOurs(recording);
                recording.start();

                // The samplers start only after recording.start(), so their first events already
                // fall inside the recording.
                HandlerTicks.start(ProfileRecording::writeHandlerTick);
                FrameTimes.start();
                RandomBlockSamples.start(samples::add);
                AuroraSamples.start(auroras::add);
                SoundSamples.start();
                // Written once at the start rather than periodically.
                EnvironmentEvent.write(environment);
                FeatureEvent.write(environment.features());

                // Blocks the calling thread for the whole window; an interrupt throws here and the
                // finally block still cleans up, with no destination written.
                Thread.sleep(duration.toMillis());
                // The samplers are stopped before the last flush so no add can land after it. The
                // explicit writes then emit the partial period the periodic hooks have not yet
                // written, before recording.stop() so those events are still recorded.
                HandlerTicks.stop();
                FrameTimes.stop();
                RandomBlockSamples.stop();
                AuroraSamples.stop();
                SoundSamples.stop();
                samples.write();
                auroras.write();
                writeSounds();
                recording.stop();
                recording.dump(working);
            }

            // The rewrite drops any event whose type name is in PRIVATE, which covers events
            // recorded despite their disabled setting.
            try (RecordingFile read = new RecordingFile(working)) {
                read.write(destination, event -> !PRIVATE.contains(event.getEventType().getName()));
            }
            Redaction.redact(destination, System.getProperty("user.home"));
        } finally {
            // Stops the samplers and unhooks the periodic writers even when the
            // recording failed.
            HandlerTicks.stop();
            FrameTimes.stop();
            RandomBlockSamples.stop();
            AuroraSamples.stop();
            SoundSamples.stop();
            FlightRecorder.removePeriodicEvent(timers);
            FlightRecorder.removePeriodicEvent(frames);
            FlightRecorder.removePeriodicEvent(flush);
            FlightRecorder.removePeriodicEvent(flushAuroras);
            FlightRecorder.removePeriodicEvent(writeSounds);
            // The working file is removed whether or not the dump happened.
            Files.deleteIfExists(working);
        }
    }

    // Set once a warm-up recording has run.
    private static volatile boolean warm;

    static boolean isWarm() {
        return warm;
    }

    // Runs a throwaway recording the first time, so that the recorder's start-up
    // cost is not part of a real capture. Afterwards it only waits.
    static void warmUp(Duration duration) throws IOException, ParseException, InterruptedException {
        // Once warm, only sleeps, so callers wait the same length of time either way.
        if (warm) {
            Thread.sleep(duration.toMillis());
            return;
        }
        register();
        // Kept in memory and never dumped; no samplers are started, so only our registered types
        // and the JDK's own events can be recorded.
        try (Recording recording = new Recording(settings())) {
            recording.setName("Dynamic Surroundings warm-up");
            recording.setToDisk(false);
            enableOurs(recording);
            recording.start();
            Thread.sleep(duration.toMillis());
            recording.stop();
        }
        // Set only after a warm-up completes; if it is interrupted or fails, the next call runs
        // the warm-up again.
        warm = true;
    }

    /**
     * Copied into a HashMap so that entries can be overridden; for example "jdk.FileRead" adds the
     * key "jdk.FileRead#enabled" with the value "false".
     */
    private static HashMap<String, String> settings() throws IOException, ParseException {
        // The JDK's "profile" configuration with the private events disabled.
        HashMap<String, String> settings = new HashMap<>(Configuration.getConfiguration("profile").getSettings());
        for (String event : PRIVATE)
            settings.put(event + "#enabled", "false");
        return settings;
    }

    private static void register() {
        FlightRecorder.register(EnvironmentEvent.class);
        FlightRecorder.register(FeatureEvent.class);
        FlightRecorder.register(HandlerTickEvent.class);
        FlightRecorder.register(RenderTimerEvent.class);
        FlightRecorder.register(FramesEvent.class);
        FlightRecorder.register(RandomBlockSamplesEvent.class);
        FlightRecorder.register(AuroraEvent.class);
        FlightRecorder.register(EnhancedSoundsEvent.class);
    }

    /**
     * Types written by periodic hooks get a one-second period; EnvironmentEvent, FeatureEvent and
     * HandlerTickEvent are committed directly and need none.
     */
    private static void enableOurs(Recording recording) {
        recording.enable(RenderTimerEvent.class).withPeriod(Duration.ofSeconds(1));
        recording.enable(FramesEvent.class).withPeriod(Duration.ofSeconds(1));
        recording.enable(EnvironmentEvent.class);
        recording.enable(FeatureEvent.class);
        recording.enable(HandlerTickEvent.class);
        recording.enable(RandomBlockSamplesEvent.class).withPeriod(Duration.ofSeconds(1));
        recording.enable(AuroraEvent.class).withPeriod(Duration.ofSeconds(1));
        recording.enable(EnhancedSoundsEvent.class).withPeriod(Duration.ofSeconds(1));
    }

    /**
     * Emits one event per non-stale timer each period, with GPU and CPU averages and peaks in
     * milliseconds.
     */
    private static void writeTimers() {
        for (RenderTimer timer : RenderTimers.ALL) {
            // Skip timers that have not been updated.
            if (timer.isStale())
                continue;
            RenderTimerEvent event = new RenderTimerEvent();
            event.effect = timer.name();
            event.gpuAverage = timer.getMSecs();
            event.gpuPeak = timer.getPeakMSecs();
            event.cpuAverage = timer.getCpuMSecs();
            event.cpuPeak = timer.getCpuPeakMSecs();
            event.count = timer.getCount();
            event.perTick = timer.isPerTick();
            event.commit();
        }
    }

    private static void writeFrames() {
        // A null result means there is no frame data to report, and then no event is written.
        FrameTimes.Second second = FrameTimes.take();
        if (second != null)
            FramesEvent.write(second);
    }

    private static void writeSounds() {
        // Written every period even when sound samples are unavailable; the availability flag
        // travels with the data.
        EnhancedSoundsEvent.write(SoundSamples.isAvailable(), SoundSamples.take());
    }

    /**
     * One event per tick callback; the duration goes into the event's time field.
     */
    private static void writeHandlerTick(long tick, String handler, long duration, boolean ran) {
        HandlerTickEvent event = new HandlerTickEvent();
        event.tick = tick;
        event.handler = handler;
        event.time = duration;
        event.ran = ran;
        event.commit();
    }

    // Sums the sampler's per-tick counts (65 shells of 6 counters each) so that
    // one event per shell with any counts is written each period.
    private static final class SampleTotals {
        /**
         * Flat array indexed as shell * KINDS + kind, so shell 3 begins at 3 * KINDS.
         */
        private final long[] totals = new long[RandomBlockSamples.SHELLS * RandomBlockSamples.KINDS];
        private int ticks;
        private int range;

        /**
         * counts must hold at least totals.length entries. ticks counts calls since the last
         * write, and range keeps only the latest value rather than a sum.
         */
        synchronized void add(int shellRange, int[] counts) {
            for (int i = 0; i < totals.length; i++)
                totals[i] += counts[i];
            ticks++;
            range = shellRange;
        }

        /**
         * Does nothing until at least one tick has been added. Each written shell carries the same
         * ticks and range; afterwards the totals and ticks are reset but range is kept.
         */
        synchronized void write() {
            if (ticks == 0)
                return;
            for (int shell = 0; shell < RandomBlockSamples.SHELLS; shell++) {
                int base = shell * RandomBlockSamples.KINDS;
                boolean any = false;
                for (int kind = 0; kind < RandomBlockSamples.KINDS; kind++)
                    any |= totals[base + kind] != 0;
                if (!any)
                    continue;
                RandomBlockSamplesEvent event = new RandomBlockSamplesEvent();
                event.shell = shell;
                event.ticks = ticks;
                event.range = range;
                event.samples = totals[base + RandomBlockSamples.SAMPLES];
                event.tailSamples = totals[base + RandomBlockSamples.TAIL];
                event.effectBlocks = totals[base + RandomBlockSamples.EFFECT_BLOCKS];
                event.starts = totals[base + RandomBlockSamples.STARTS];
                event.sounds = totals[base + RandomBlockSamples.SOUNDS];
                event.particles = totals[base + RandomBlockSamples.PARTICLES];
                event.commit();
            }
            Arrays.fill(totals, 0);
            ticks = 0;
        }
    }

    // Per-frame aurora readings, averaged over each period and written with the
    // last aurora seen.
    private static final class AuroraTotals {
        /**
         * The most recent aurora passed to add; null until a frame arrives and again after each
         * write.
         */
        private @Nullable Aurora aurora;
        private int frames;
        private double strength;
        private double pixels;
        private double share;

        /**
         * share sums each frame's fraction of the screen: 1000 aurora pixels on a 4000-pixel
         * screen add 0.25. A frame with no screen pixels adds 0 but still counts.
         */
        synchronized void add(Aurora now, float frameStrength, double framePixels, int screenPixels) {
            aurora = now;
            frames++;
            strength += frameStrength;
            pixels += framePixels;
            share += screenPixels > 0 ? framePixels / screenPixels : 0;
        }

        /**
         * Skips the period if no frame arrived. The averages divide the sums by frames, so
         * strengths of 0.5 and 1.0 give 0.75. The heading is converted from radians to degrees,
         * and everything is reset after commit.
         */
        synchronized void write() {
            Aurora current = aurora;
            if (current == null || frames == 0)
                return;
            AuroraEvent event = new AuroraEvent();
            event.frames = frames;
            event.bands = current.bands();
            event.distance = current.distance();
            event.length = current.length();
            event.altitude = current.altitude();
            event.height = current.height();
            event.heading = (float) Math.toDegrees(current.heading());
            event.strength = (float) (strength / frames);
            event.pixels = pixels / frames;
            event.screenShare = share / frames;
            event.commit();
            aurora = null;
            frames = 0;
            strength = 0;
            pixels = 0;
            share = 0;
        }
    }
}
