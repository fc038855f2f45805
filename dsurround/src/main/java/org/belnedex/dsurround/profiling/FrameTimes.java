package org.belnedex.dsurround.profiling;

import java.util.Arrays;
import java.util.Optional;

import com.mojang.blaze3d.systems.TimerQuery;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * The frames of a recording, fed by the frame hook ({@link org.belnedex.dsurround.mixinutils.OptionalHook#FRAME_TIMES})
 * and taken a second at a time. Without a recording a frame only costs a check.
 */
public final class FrameTimes {

	/** One second of frames; times in milliseconds. */
	record Second(int frames, double mean, double p95, double max, double gpu, double cpu) {
	}

	private static final double NANOS_PER_MS = 1_000_000.0;

	/**
	 * Volatile because the frame thread reads it without the lock while the recording thread
	 * switches it.
	 */
	private static volatile boolean recording;

	/** From each frame's start to the next one's, since the last take. */
	private static final LongArrayList INTERVALS = new LongArrayList();
	private static long lastStart;
	private static long cpu;
	private static long gpu;
	private static int gpuFrames;
	/** The GPU time of an earlier frame, until the GPU has it. */
	private static TimerQuery.@Nullable FrameProfile pending;

	private FrameTimes() {
	}

	/** Runs one frame, timing it when a recording is on. */
	public static void frame(final Runnable frame) {
		if (!recording) {
			frame.run();
			return;
		}

		// Only one GPU query is in flight at a time. While one is pending, or where the renderer
		// offers no timer, a frame gets no GPU time, so gpuFrames can trail the frame count.
		final var timer = pending == null ? TimerQuery.getInstance() : Optional.<TimerQuery>empty();
		timer.ifPresent(TimerQuery::beginProfile);
		final var started = System.nanoTime();
		frame.run();
		final var ended = System.nanoTime();
		// The query is read in a later add(), once the GPU has finished it.
		timer.ifPresent(t -> pending = t.endProfile());
		add(started, ended);
	}

	private static synchronized void add(final long started, final long ended) {
		// The first frame only starts the count.
		if (lastStart != 0) {
			INTERVALS.add(started - lastStart);
			cpu += ended - started;
		}
		lastStart = started;
		// Checked every frame, so a finished query is summed on the first frame after it
		// completes.
		if (pending != null && pending.isDone()) {
			gpu += pending.get();
			gpuFrames++;
			pending = null;
		}
	}

	static synchronized void start() {
		INTERVALS.clear();
		lastStart = 0;
		// lastStart is zeroed so the first frame of a new recording starts the count again instead
		// of measuring from the last recording.
		cpu = gpu = gpuFrames = 0;
		recording = true;
	}

	/**
	 * Leaves the gathered frames in place, so a final take() can still report them.
	 */
	static void stop() {
		recording = false;
	}

	/** The frames since the last take, or null when a whole frame has not passed. */
	static synchronized @Nullable Second take() {
		final var frames = INTERVALS.size();
		if (frames == 0)
			return null;

		final var sorted = INTERVALS.toLongArray();
		Arrays.sort(sorted);
		final var total = Arrays.stream(sorted).sum();
		// The 95th percentile takes index (int)(frames * 0.95): 60 frames give index 57, the 58th
		// shortest. The min() keeps the index inside the array.
		final var second = new Second(
			frames,
			total / NANOS_PER_MS / frames,
			sorted[Math.min(frames - 1, (int) (frames * 0.95))] / NANOS_PER_MS,
			sorted[frames - 1] / NANOS_PER_MS,
			gpuFrames == 0 ? 0 : gpu / NANOS_PER_MS / gpuFrames,
			cpu / NANOS_PER_MS / frames);

		INTERVALS.clear();
		// lastStart is kept, so the next interval runs across the take and no frame is lost
		// between seconds.
		cpu = gpu = gpuFrames = 0;
		return second;
	}
}
