/*
 * Defines a flight recorder event named dsurround.EnhancedSounds and fills one from a
 * SoundSamples.Second on each call to write. For starts, updates, passes, uploads and traces it
 * copies a count, a mean time and a peak time, and it adds the deferred, shared, reused and
 * skipped counters and the source totals. Commit writes the event to any recording that has it
 * enabled, without a stack trace.
 */
package org.belnedex.dsurround.profiling;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * What the enhanced sounds did over a second, from {@link SoundSamples}. Times are in milliseconds.
 */
@Name("dsurround.EnhancedSounds")
@Label("Enhanced Sounds")
@Category("Dynamic Surroundings")
@Description("What Dynamic Surroundings' enhanced sounds did over a second")
@StackTrace(false)
public final class EnhancedSoundsEvent extends Event {

	static void write(final boolean available, final SoundSamples.Second second) {
		final var event = new EnhancedSoundsEvent();
		event.available = available;
		event.starts = second.starts().count();
		// Means and peaks arrive from the samples already in milliseconds, matching the field
		// labels.
		event.startMean = second.starts().meanMSecs();
		event.startPeak = second.starts().peakMSecs();
		event.deferred = second.deferred();
		event.updates = second.updates().count();
		event.updateMean = second.updates().meanMSecs();
		event.updatePeak = second.updates().peakMSecs();
		event.passes = second.passes().count();
		event.passMean = second.passes().meanMSecs();
		event.passPeak = second.passes().peakMSecs();
		event.uploads = second.uploads().count();
		event.uploadMean = second.uploads().meanMSecs();
		event.uploadPeak = second.uploads().peakMSecs();
		event.traces = second.traces().count();
		event.traceMean = second.traces().meanMSecs();
		event.tracePeak = second.traces().peakMSecs();
		event.shared = second.shared();
		event.reused = second.reused();
		event.skipped = second.skipped();
		// sources sums all passes and sourcesPeak is the largest single pass; three passes
		// querying 10, 20 and 30 sources give 60 and 30, so the mean per pass is sources / passes.
		event.sources = second.sourcesSum();
		event.sourcesPeak = second.sourcesPeak();
		event.commit();
	}

	@Label("Available")
	@Description("Whether an audio system was running")
	boolean available;

	@Label("Starts")
	long starts;
	@Label("Start mean (ms)")
	double startMean;
	@Label("Start peak (ms)")
	double startPeak;

	@Label("Deferred")
	long deferred;

	@Label("Updates")
	long updates;
	@Label("Update mean (ms)")
	double updateMean;
	@Label("Update peak (ms)")
	double updatePeak;

	@Label("Passes")
	@Description("Passes over the sources")
	long passes;
	@Label("Pass mean (ms)")
	double passMean;
	@Label("Pass peak (ms)")
	double passPeak;

	@Label("Uploads")
	long uploads;
	@Label("Upload mean (ms)")
	double uploadMean;
	@Label("Upload peak (ms)")
	double uploadPeak;

	@Label("Traces")
	long traces;
	@Label("Trace mean (ms)")
	double traceMean;
	@Label("Trace peak (ms)")
	double tracePeak;

	@Label("Shared")
	long shared;

	@Label("Reused")
	long reused;

	@Label("Skipped")
	long skipped;

	@Label("Sources queried")
	@Description("Sources queried over all the passes")
	long sources;

	@Label("Sources peak")
	@Description("The most sources one pass queried")
	long sourcesPeak;
}
