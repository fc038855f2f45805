package org.belnedex.dsurround.profiling;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.lib.GameUtils;

/**
 * Where the client handlers' ticks are timed for a recording. Without a recording a handler's tick
 * only costs a null check.
 */
public final class HandlerTicks {

	@FunctionalInterface
	interface Sink {
		void ticked(long tick, String handler, long nanos, boolean ran);
	}

	private static volatile @Nullable Sink sink;

	private HandlerTicks() {
	}

	/**
	 * Runs one handler's tick, timing it when a recording is on; {@code ran} is false when it
	 * failed part way.
	 */
	public static void tick(final String handler, final Runnable process) {
		// The volatile is read once, so a stop part way through a tick still reports to the sink
		// that started the timing.
		final var current = sink;
		if (current == null) {
			process.run();
			return;
		}

		// Zero when there is no world.
		final var tick = GameUtils.getWorld().map(level -> level.getGameTime()).orElse(0L);
		final var started = System.nanoTime();
		var ran = false;
		try {
			process.run();
			ran = true;
		} finally {
			// The time is reported even when the tick throws, with ran false; the exception still
			// propagates to the caller.
			current.ticked(tick, handler, System.nanoTime() - started, ran);
		}
	}

	static void start(final Sink recording) {
		sink = recording;
	}

	static void stop() {
		sink = null;
	}
}
