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

import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.effects.RenderTimers;

/**
 * A JFR recording using the "profile" settings, together with the mod's own events: the
 * environment and features, handler tick times, render timers, frame times, random block samples
 * and sound samples.
 */
final class ProfileRecording {

	/** Event types that can reveal details of the player or their machine; never recorded or kept. */
	static final Set<String> PRIVATE = Set.of(
		"jdk.JVMInformation",
		"jdk.InitialEnvironmentVariable",
		"jdk.InitialSystemProperty",
		"jdk.InitialSecurityProperty",
		"jdk.SecurityPropertyModification",
		"jdk.SecurityProviderService",
		"jdk.OSInformation",
		"jdk.SystemProcess",
		"jdk.ProcessStart",
		"jdk.NativeLibrary",
		"jdk.NativeLibraryLoad",
		"jdk.NativeLibraryUnload",
		"jdk.JavaAgent",
		"jdk.NativeAgent",
		"jdk.NetworkUtilization",
		"jdk.FileRead",
		"jdk.FileWrite",
		"jdk.FileForce",
		"jdk.SocketRead",
		"jdk.SocketWrite",
		"jdk.TLSHandshake",
		"jdk.X509Certificate",
		"jdk.X509Validation",
		"jdk.JavaExceptionThrow",
		"jdk.JavaErrorThrow",
		"jdk.Deserialization",
		"jdk.ThreadDump",
		"jdk.ActiveRecording",
		"jdk.FinalizerStatistics",
		"jdk.ModuleExport",
		"jdk.ModuleRequire",
		"minecraft.NetworkSummary",
		"minecraft.PacketReceived",
		"minecraft.PacketSent");

	/**
	 * Volatile because warm-ups and the checks on it can run on different threads.
	 */
	private static volatile boolean warm;

	private ProfileRecording() {
	}

	/** Whether the flight recorder can be used at all. */
	static boolean isAvailable() {
		return FlightRecorder.isAvailable();
	}

	/**
	 * Records for {@code length} and writes the result to {@code file}.
	 *
	 * <p>The recording is dumped to an unfinished file first, then re-read and written out without
	 * the {@link #PRIVATE} events, and finally redacted.
	 */
	static void record(final Path file, final Duration length, final ProfileEnvironment environment) throws IOException, ParseException, InterruptedException {
		// Settings are read first, so a missing or unparsable "profile" configuration throws
		// before any hook is added.
		final var settings = settings();

		register();

		// The same ".part" suffix that prune() always deletes, so a dump left behind by a crash is
		// cleaned up later.
		final var unfinished = file.resolveSibling(file.getFileName() + ProfileFiles.UNFINISHED);
		final Runnable timers = ProfileRecording::writeTimers;
		// The periodic hooks go on before the try and come off in its finally on every path.
		FlightRecorder.addPeriodicEvent(RenderTimerEvent.class, timers);
		final Runnable frames = ProfileRecording::writeFrames;
		FlightRecorder.addPeriodicEvent(FramesEvent.class, frames);
		final var samples = new SampleTotals();
		final Runnable histogram = samples::write;
		FlightRecorder.addPeriodicEvent(RandomBlockSamplesEvent.class, histogram);
		final Runnable sounds = ProfileRecording::writeSounds;
		FlightRecorder.addPeriodicEvent(EnhancedSoundsEvent.class, sounds);

		try {
			try (final var recording = new Recording(settings)) {
				recording.setName("Dynamic Surroundings");
				recording.setToDisk(true);
				enableOurs(recording);
				recording.start();

				// The samplers start only after the recording, so nothing they write falls outside
				// it.
				HandlerTicks.start(ProfileRecording::writeHandlerTick);
				FrameTimes.start();
				RandomBlockSamples.start(samples::add);
				SoundSamples.start();

				// Written once at the start so the recording carries the environment and the
				// feature list it was taken with.
				EnvironmentEvent.write(environment);
				FeatureEvent.write(environment.features());

				// This blocks the calling thread for the whole length. On the thread that draws
				// frames or runs handler ticks it would leave nothing to time.
				Thread.sleep(length.toMillis());

				// Samplers stop before the final flush so no new samples arrive while it writes.
				HandlerTicks.stop();
				FrameTimes.stop();
				RandomBlockSamples.stop();
				SoundSamples.stop();

				// Flush what has gathered since the last period before the recording stops.
				samples.write();
				writeSounds();
				writeFrames();

				// The recording must stop before the dump so the flushed events are in it.
				recording.stop();
				recording.dump(unfinished);
			}

			// dump() cannot filter, so the private events are left out on the re-read.
			try (final var recorded = new RecordingFile(unfinished)) {
				recorded.write(file, event -> !PRIVATE.contains(event.getEventType().getName()));
			}

			// The user's home path is handed over for redaction in the written file.
			Redaction.redact(file, System.getProperty("user.home"));
		} finally {
			// These cover an exception or an interrupt part way through; on the normal path they
			// repeat the stops above.
			HandlerTicks.stop();
			FrameTimes.stop();
			RandomBlockSamples.stop();
			SoundSamples.stop();

			FlightRecorder.removePeriodicEvent(timers);
			FlightRecorder.removePeriodicEvent(frames);
			FlightRecorder.removePeriodicEvent(histogram);
			FlightRecorder.removePeriodicEvent(sounds);
			// The unfinished dump never outlives the call.
			Files.deleteIfExists(unfinished);
		}
	}

	/** Whether a warm-up recording has already completed. */
	static boolean isWarm() {
		return warm;
	}

	/**
	 * Runs a throwaway in-memory recording for {@code length}, once. After the first warm-up has
	 * completed this only waits out {@code length}.
	 */
	static void warmUp(final Duration length) throws IOException, ParseException, InterruptedException {
		// Still waits out the length, so callers see the same timing either way.
		if (warm) {
			Thread.sleep(length.toMillis());
			return;
		}

		register();

		try (final var recording = new Recording(settings())) {
			recording.setName("Dynamic Surroundings warm-up");
			recording.setToDisk(false);
			enableOurs(recording);
			recording.start();

			Thread.sleep(length.toMillis());
			recording.stop();
		}

		// Set only after a warm-up completes; an interrupted or failed first warm-up runs again
		// next time.
		warm = true;
	}

	private static HashMap<String, String> settings() throws IOException, ParseException {
		// A copy is edited, not the predefined configuration's own map.
		final var settings = new HashMap<>(Configuration.getConfiguration("profile").getSettings());
		for (final var privateEvent : PRIVATE)
			settings.put(privateEvent + "#enabled", "false");
		return settings;
	}

	private static void register() {
		FlightRecorder.register(EnvironmentEvent.class);
		FlightRecorder.register(FeatureEvent.class);
		FlightRecorder.register(HandlerTickEvent.class);
		FlightRecorder.register(RenderTimerEvent.class);
		FlightRecorder.register(FramesEvent.class);
		FlightRecorder.register(RandomBlockSamplesEvent.class);
		FlightRecorder.register(EnhancedSoundsEvent.class);
	}

	private static void enableOurs(final Recording recording) {
		// The one-second period matches the "over a second" that the periodic events report.
		recording.enable(RenderTimerEvent.class).withPeriod(Duration.ofSeconds(1));
		recording.enable(FramesEvent.class).withPeriod(Duration.ofSeconds(1));
		recording.enable(EnvironmentEvent.class);
		recording.enable(FeatureEvent.class);
		recording.enable(HandlerTickEvent.class);
		recording.enable(RandomBlockSamplesEvent.class).withPeriod(Duration.ofSeconds(1));
		recording.enable(EnhancedSoundsEvent.class).withPeriod(Duration.ofSeconds(1));
	}

	/**
	 * Run by JFR once per period on its own thread.
	 */
	private static void writeTimers() {
		for (final var timer : RenderTimers.ALL) {
			// Stale timers are skipped.
			if (timer.isStale())
				continue;

			final var event = new RenderTimerEvent();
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
		final var second = FrameTimes.take();
		// Nothing is written when there is no second to report.
		if (second != null)
			FramesEvent.write(second);
	}

	private static void writeSounds() {
		// Written even with no audio system; the flag marks such seconds.
		EnhancedSoundsEvent.write(SoundSamples.isAvailable(), SoundSamples.take());
	}

	private static void writeHandlerTick(final long tick, final String handler, final long nanos, final boolean ran) {
		final var event = new HandlerTickEvent();
		event.tick = tick;
		event.handler = handler;
		event.time = nanos;
		event.ran = ran;
		event.commit();
	}

	/**
	 * Random block sample counts summed over the ticks since the last write, laid out as 65 shells
	 * of 6 counts each: samples, tail samples, effect blocks, starts, sounds and particles.
	 */
	private static final class SampleTotals {
		/**
		 * 65 shells x 6 kinds = 390 totals, with shell s's kinds at s * KINDS through s * KINDS +
		 * 5.
		 */
		private final long[] totals = new long[RandomBlockSamples.SHELLS * RandomBlockSamples.KINDS];
		private int ticks;
		private int range;

		/**
		 * counts must hold at least totals.length entries. The range is the one from the latest
		 * tick. Synchronized against write(), which runs on the JFR thread and the recording
		 * thread.
		 */
		synchronized void add(final int tickRange, final int[] counts) {
			for (var i = 0; i < this.totals.length; ++i)
				this.totals[i] += counts[i];
			++this.ticks;
			this.range = tickRange;
		}

		synchronized void write() {
			// With no ticks since the last write, nothing is written and the totals are left as
			// they are.
			if (this.ticks == 0)
				return;

			// One event per shell, and only for the shells with anything in them.
			for (var shell = 0; shell < RandomBlockSamples.SHELLS; ++shell) {
				// Shell 2's sounds, for example, sit at 2 * KINDS + SOUNDS.
				final var base = shell * RandomBlockSamples.KINDS;
				var occupied = false;
				for (var kind = 0; kind < RandomBlockSamples.KINDS; ++kind)
					occupied |= this.totals[base + kind] != 0;
				if (!occupied)
					continue;

				final var event = new RandomBlockSamplesEvent();
				event.shell = shell;
				event.ticks = this.ticks;
				event.range = this.range;
				event.samples = this.totals[base + RandomBlockSamples.SAMPLES];
				event.tailSamples = this.totals[base + RandomBlockSamples.TAIL];
				event.effectBlocks = this.totals[base + RandomBlockSamples.EFFECT_BLOCKS];
				event.starts = this.totals[base + RandomBlockSamples.STARTS];
				event.sounds = this.totals[base + RandomBlockSamples.SOUNDS];
				event.particles = this.totals[base + RandomBlockSamples.PARTICLES];
				event.commit();
			}

			// Start the next period from zero.
			Arrays.fill(this.totals, 0);
			this.ticks = 0;
		}
	}
}
