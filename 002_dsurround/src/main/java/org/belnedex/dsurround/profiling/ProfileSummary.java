package org.belnedex.dsurround.profiling;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import jdk.jfr.ValueDescriptor;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import org.jetbrains.annotations.Nullable;

/**
 * A plain-text summary of a profile recording, short enough to paste as a single message.
 *
 * It reads a finished recording file, so it works on any recording the profiler wrote.
 */
final class ProfileSummary {

	/**
	 * The most characters the summary text may take.
	 */
	static final int LIMIT = 1900;

	/**
	 * The smallest effect cost worth reporting, in milliseconds per frame; anything less is dropped from the summary.
	 */
	private static final double TRIVIAL_MS = 0.01;

	/** Ticks in a second, to scale an effect updated on the tick up to the frame rate - a cost's budget is per frame.
	 */
	private static final double TICKS_PER_SECOND = 20;

	/** The event handlers named beside the tick figure. */
	private static final int TOP_HANDLERS = 3;

	/** One second from the running game. */
	record FrameSecond(int frames, double mean, double p95, double max, double gpu, double cpu) {
	}

	/** Each timed effect's GPU and CPU readings, in the order the effects were first seen. */
	private final Map<String, List<double[]>> timers = new LinkedHashMap<>();

	/** Which of the timed effects is once a tick rather than once a frame. */
	private final Set<String> perTick = new HashSet<>();

	private final Map<String, Object> environment = new LinkedHashMap<>();
	private final List<FrameSecond> frames = new ArrayList<>();
	private final Map<Long, Long> ticks = new TreeMap<>();
	private final Map<String, Long> handlerTotals = new HashMap<>();
	private final List<Double> pauses = new ArrayList<>();
	private final List<String> hooksMissing = new ArrayList<>();
	private final List<String> standingAside = new ArrayList<>();
	private final List<String> changed = new ArrayList<>();

	/** Reads a recording file from beginning to end. */
	static ProfileSummary of(final Path recording) throws IOException {
		final var summary = new ProfileSummary();
		try (final var file = new RecordingFile(recording)) {
			for (; file.hasMoreEvents(); ) {
				summary.add(file.readEvent());
			}
		}

		return summary;
	}

	private void add(final RecordedEvent event) {
		switch (event.getEventType().getName()) {
			case "dsurround.Environment" -> {
				for (final var field : event.getFields()) {
					switch (field.getName()) {
						// Standard JFR fields every event carries; only the event's own fields
						// describe the environment.
						case "startTime", "duration", "eventThread", "stackTrace" -> {
						} // The event's own clock and plumbing.
						default -> this.environment.put(field.getName(), event.getValue(field.getName()));
					}
				}
			}
			case "dsurround.Frames" ->
					frame(new FrameSecond(event.getInt("frames"), event.getDouble("mean"), event.getDouble("p95"), event.getDouble("max"), event.getDouble("gpu"), event.getDouble("cpu")));
			case "dsurround.RenderTimer" ->
					timer(event.getString("effect"), event.getDouble("gpuAverage"), event.getDouble("cpuAverage"), event.getBoolean("perTick"));
			case "dsurround.HandlerTick" ->
					handlerTick(event.getLong("tick"), event.getString("handler"), event.getLong("time"));
			case "jdk.GCPhasePause" ->
					pause(event.getDuration("duration").toNanos() / 1E6);
			case "dsurround.Feature" ->
					feature(event.getString("kind"), event.getString("name"), event.getString("state"), event.getBoolean("usual"));
		}
	}

	/** Hands the summary what the environment event had to say. */
	void environment(final String field, final Object value) {
		this.environment.put(field, value);
	}

	/** Hands the summary a second measured off the running game. */
	void frame(final FrameSecond second) {
		this.frames.add(second);
	}

	/** Hands the summary what a render timer measured once a frame, that second. */
	void timer(final String effect, final double gpu, final double cpu) {
		timer(effect, gpu, cpu, false);
	}

	/**
	 * Hands the summary what a render timer measured once a frame or once a tick: the latter's figures are a tick's,
	 * and are scaled up to the frame rate before adding to a frame's.
	 */
	void timer(final String effect, final double gpu, final double cpu, final boolean perTick) {
		// First-seen order matters: a "- " step is attached to whichever plain effect came before
		// it here.
		this.timers.computeIfAbsent(effect, k -> new ArrayList<>()).add(new double[]{gpu, cpu});
		if (perTick)
			this.perTick.add(effect);
	}

	/** Hands the summary what one client tick cost in one event handler. */
	void handlerTick(final long tick, final String handler, final long nanos) {
		// Keyed by tick number, so each entry ends up as the sum over every handler in that tick.
		this.ticks.merge(tick, nanos, Long::sum);
		this.handlerTotals.merge(handler, nanos, Long::sum);
	}

	/** Hands the summary a garbage collection pause. */
	void pause(final double ms) {
		this.pauses.add(ms);
	}

	/** Hands the summary a feature state, reported only when something is unusual. */
	void feature(final String kind, final String name, final String state, final boolean usual) {
		// Features in their usual state are left out of the summary entirely.
		if (usual)
			return;

		// Kinds other than these three are ignored.
		switch (kind) {
			case ProfileFeature.HOOK -> this.hooksMissing.add(name);
			case ProfileFeature.CONFLICT -> this.standingAside.add(name + " (" + state + ")");
			case ProfileFeature.SETTING -> this.changed.add(name + "=" + state);
		}
	}

	/** The GPU and CPU drawing time per frame in milliseconds. */
	private double[] drawing() {
		if (this.frames.isEmpty())
			return new double[]{0, 0};

		var gpu = 0.0;
		var cpu = 0.0;
		for (final var second : this.frames) {
			gpu += second.gpu();
			cpu += second.cpu();
		}

		// A plain average of the per-second figures, not weighted by frame count.
		return new double[]{gpu / this.frames.size(), cpu / this.frames.size()};
	}

	/** Average frames per second across the recording. */
	private int fps() {
		var count = 0L;
		var total = 0.0;

		for (final var second : this.frames) {
			count += second.frames();
			total += second.mean() * second.frames();
		}

		// Weights each second's mean frame time by its frame count. For example, 60 frames at
		// 16.67 ms plus 30 at 33.33 ms give 90 frames over 2000 ms, which is 45 fps.
		return count == 0 || total <= 0 ? 0 : (int) Math.round(1000 * count / total);
	}

	/** The timed effects averaged over the recording, heaviest first. */
	private List<Map.Entry<String, double[]>> effects() {
		final var effects = new ArrayList<Map.Entry<String, double[]>>();
		var effect = "";
		var effectMeans = new double[]{0, 0};
		final var fps = fps();

		for (final var entry : this.timers.entrySet()) {
			var gpu = 0.0;
			var cpu = 0.0;
			for (final var row : entry.getValue()) {
				gpu += row[0];
				cpu += row[1];
			}

			final var n = entry.getValue().size();
			final var means = new double[]{gpu / n, cpu / n};

			var name = entry.getKey();
			if (this.perTick.contains(name) && fps > 0) {
				// A tick's cost is spread over the frames in that tick, e.g. 0.6 ms a tick at 60
				// fps gives 0.6 × 20 / 60 = 0.2 ms a frame. With no frame data (fps 0) the tick
				// figure stays as it is.
				means[0] *= TICKS_PER_SECOND / fps;
				means[1] *= TICKS_PER_SECOND / fps;
			}

			// A step ("- " prefix) is named after the effect before it, and is listed only when it is per tick or
			// costs more than that effect on either side.
			if (name.startsWith("- ")) {
				// Steps are compared after per-tick scaling, against the last plain effect's
				// means.
				if (!this.perTick.contains(entry.getKey()) && means[0] <= effectMeans[0] && means[1] <= effectMeans[1])
					continue;

				// For example, "- Upload" after "Clouds" is listed as "Clouds upload".
				name = effect + " " + name.substring(2).toLowerCase(Locale.ROOT);
			} else {
				effect = name;
				effectMeans = means;
			}

			// Dropping a trivial parent effect still leaves its steps compared against its means.
			if (means[0] + means[1] >= TRIVIAL_MS)
				effects.add(Map.entry(name, means));
		}

		effects.sort(Comparator.<Map.Entry<String, double[]>>comparingDouble(e -> e.getValue()[0] + e.getValue()[1]).reversed());

		return effects;
	}

	/**
	 * The effect taking the largest share of the drawing time, when there is one to name.
	 */
	Optional<ProfileHeadline> headline() {
		final var drawing = drawing();
		// No headline without frame seconds or when both drawing times are zero.
		if (this.frames.isEmpty() || drawing[0] <= 0 && drawing[1] <= 0)
			return Optional.empty();

		ProfileHeadline best = null;
		for (final var effect : effects()) {
			final var gpuShare = share(effect.getValue()[0], drawing[0]);
			final var cpuShare = share(effect.getValue()[1], drawing[1]);
			// Ranks by the larger of the two shares. The comparison is strict, so on a tie the
			// heavier entry seen first wins.
			if (best == null || Math.max(gpuShare, cpuShare) > Math.max(best.gpuShare(), best.cpuShare()))
				best = new ProfileHeadline(fps(), effect.getKey(), gpuShare, cpuShare);
		}

		return Optional.ofNullable(best);
	}

	private static double share(final double part, final double whole) {
		// A zero whole gives a zero share rather than a division by zero.
		return whole > 0 ? part / whole : 0;
	}

	/** The summary as text, kept within the limit. */
	String text(final String scene) {
		final var lines = new ArrayList<String>();
		final var e = this.environment;
		// Without frame data the length is worked out from the client ticks, e.g. 610 ticks / 20 =
		// 30 s (integer division).
		final var seconds = this.frames.isEmpty() ? this.ticks.size() / (int) TICKS_PER_SECOND : this.frames.size();

		lines.add(f("Dynamic Surroundings profile: %s, %d s", scene, seconds));
		lines.add(f("%s, %s mods; Java %s; %s", e.getOrDefault("mod", "?"), e.getOrDefault("mods", "?"), e.getOrDefault("java", "?"), e.getOrDefault("os", "?")));
		lines.add(f("GPU: %s (%s; %s, driver %s)", e.getOrDefault("gpu", "?"), e.getOrDefault("gpuType", "?"), e.getOrDefault("backend", "?"), e.getOrDefault("driver", "?")));

		var display = f("Display: %sx%s, %s, render distance %s, vsync %s, frame limit %s", e.getOrDefault("width", "?"), e.getOrDefault("height", "?"), e.getOrDefault("graphics", "?"), e.getOrDefault("renderDistance", "?"), Boolean.TRUE.equals(e.get("vsync")) ? "on" : "off", limit(e.get("frameRateLimit")));
		if (Boolean.TRUE.equals(e.get("shaderPack")))
			display += ", shader pack";
		if (e.get("devRun") instanceof String run && !run.isEmpty())
			display += ", dev run " + run;
		lines.add(display);

		final var drawing = drawing();
		if (!this.frames.isEmpty()) {
			// Sorted so the middle element is the median second's p95 and the last is the worst.
			final var p95s = this.frames.stream().mapToDouble(FrameSecond::p95).sorted().toArray();
			final var longest = this.frames.stream().mapToDouble(FrameSecond::max).max().orElse(0);
			// Derived from the weighted fps, e.g. 45 fps gives 22.2 ms.
			final var mean = fps() > 0 ? 1000.0 / fps() : 0;
			lines.add(f("Frames: %d fps, mean %.1f ms, p95 %.1f (worst second %.1f), longest %.1f; drawing GPU %.2f ms, CPU %.2f ms",
					fps(), mean, p95s[p95s.length / 2], p95s[p95s.length - 1], longest, drawing[0], drawing[1]));
		}

		if (!this.ticks.isEmpty()) {
			final var totals = this.ticks.values().stream().mapToDouble(n -> n / 1E6).sorted().toArray();
			var mean = 0.0;
			for (final var t : totals)
				mean += t;
			mean /= totals.length;

			// Each handler's total is divided by all recorded ticks, including ticks it did not
			// run in, giving its average per tick.
			final var top = this.handlerTotals.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(TOP_HANDLERS).map(h -> f("%s %.2f", h.getKey(), h.getValue() / 1E6 / totals.length)).toList();
			// The index is capped at the last element, e.g. 100 ticks use index 95, and 10 ticks
			// use index 9.
			lines.add(f("Ticks: mean %.2f ms, p95 %.2f; most: %s", mean, totals[Math.min(totals.length - 1, (int) (totals.length * 0.95))], String.join(", ", top)));
		}

		if (!this.pauses.isEmpty()) {
			final var sorted = this.pauses.stream().mapToDouble(Double::doubleValue).sorted().toArray();
			lines.add(f("GC: %d pauses, median %.1f ms, longest %.1f ms", sorted.length, sorted[sorted.length / 2], sorted[sorted.length - 1]));
		}

		if (!this.hooksMissing.isEmpty())
			lines.add("Hooks not applied: " + String.join(", ", this.hooksMissing));
		if (!this.standingAside.isEmpty())
			lines.add("Standing aside: " + String.join(", ", this.standingAside));

		final var effects = effects().stream().map(entry -> {
			final var ms = entry.getValue();
			return this.frames.isEmpty() ? f("%s %.2f/%.2f", entry.getKey(), ms[0], ms[1]) : f("%s %.2f/%.2f (%.0f%%/%.0f%%)", entry.getKey(), ms[0], ms[1], 100 * share(ms[0], drawing[0]), 100 * share(ms[1], drawing[1]));
		}).toList();

		// The effects take their room first, leaving enough for a changed-settings line; what does not fit is counted
		// instead. The line break before each added line counts against the limit.
		final var fixed = length(lines);
		// The effects line gets what is left after the fixed lines, one line break, and the least
		// room a "Changed:" line needs. That way a long effects list can never crowd out the
		// changed settings.
		final var effectsLine = fit("Effects (ms GPU/CPU" + (this.frames.isEmpty() ? "" : ", share of drawing") + "): ", effects, LIMIT - fixed - 1 - minimum("Changed: ", this.changed));
		// Index 4 follows the title, environment, GPU and display lines; 5 also follows the frames
		// line. So effects come before the tick, GC and feature lines.
		if (effectsLine != null)
			lines.add(this.frames.isEmpty() ? 4 : 5, effectsLine);

		final var changedLine = fit("Changed: ", this.changed, LIMIT - length(lines) - 1);
		if (changedLine != null)
			lines.add(changedLine);

		return String.join("\n", lines);
	}

	private static String limit(@Nullable final Object frameRateLimit) {
		// A limit of 260 or more is shown as "none"; anything else, including null, is printed as
		// it stands.
		return frameRateLimit instanceof Number n && n.intValue() >= 260 ? "none" : String.valueOf(frameRateLimit);
	}

	/** The summary's length including the line breaks between its lines. */
	private static int length(final List<String> lines) {
		var length = 0;
		for (final var line : lines)
			length += line.length() + 1;

		// An empty list gives 0 rather than -1.
		return Math.max(0, length - 1);
	}

	/**
	 * What a list must leave behind when there is anything in it: the room a line with its label and one entry takes.
	 */
	private static int minimum(final String title, final List<String> items) {
		return items.isEmpty() ? 0 : title.length() + 12;
	}

	/**
	 * A line carrying as many of the entries as room allows, followed by the count of those it could not fit, or null
	 * when the list is empty or the room is not worth a line.
	 */
	private static @Nullable String fit(final String title, final List<String> items, final int room) {
		// Uses the same threshold as minimum, so room reserved for a list is always enough for fit
		// to produce its line.
		if (items.isEmpty() || room < title.length() + 12)
			return null;

		final var line = new StringBuilder(title);
		var shown = 0;
		for (final var item : items) {
			final var left = items.size() - shown - 1;
			// Room for the ", +N more" suffix is held back whenever entries would remain after
			// this one.
			final var more = left > 0 ? f(", +%d more", left).length() : 0;
			if (line.length() + (shown > 0 ? 2 : 0) + item.length() + more > room)
				break;

			if (shown > 0)
				line.append(", ");

			line.append(item);
			shown++;
		}

		// When even the first entry does not fit, the line is just the title and "+N more".
		if (shown < items.size())
			line.append(shown > 0 ? ", " : "").append(f("+%d more", items.size() - shown));

		return line.toString();
	}

	private static String f(final String format, final Object... args) {
		return String.format(Locale.ROOT, format, args);
	}
}
