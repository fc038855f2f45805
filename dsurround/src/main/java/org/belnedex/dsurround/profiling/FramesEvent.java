/*
 * A Java Flight Recorder event holding one second of frame statistics, all times in milliseconds.
 * write copies each figure from a FrameTimes.Second into a new event and commits it, so each call
 * gives one event. JFR keeps that event only while it is enabled in a running recording.
 */
package org.belnedex.dsurround.profiling;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * The frames of one second. Times are in milliseconds.
 */
@Name("dsurround.Frames")
@Label("Frames")
@Category("Dynamic Surroundings")
@Description("How many frames were drawn over a second and how long they took")
@StackTrace(false)
public final class FramesEvent extends Event {

	/**
	 * Package-private, so only code in the profiling package can emit these events.
	 */
	static void write(final FrameTimes.Second second) {
		final var event = new FramesEvent();
		event.frames = second.frames();
		event.mean = second.mean();
		event.p95 = second.p95();
		event.max = second.max();
		event.gpu = second.gpu();
		event.cpu = second.cpu();
		// commit records the values only when the event is enabled in a recording; otherwise they
		// are dropped.
		event.commit();
	}

	@Label("Frames")
	int frames;

	@Label("Mean (ms)")
	@Description("From one frame's start to the next, on average")
	double mean;

	@Label("95th percentile (ms)")
	double p95;

	@Label("Longest (ms)")
	double max;

	@Label("GPU (ms)")
	@Description("The GPU time of a frame, on average; zero where the renderer cannot time it")
	double gpu;

	@Label("CPU (ms)")
	@Description("The time a frame took on the client thread, on average")
	double cpu;
}
