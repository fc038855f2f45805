/*
 * Reads a finished JFR recording and folds its events into tallies: environment fields, one frame
 * reading per second, render-timer readings per effect, handler time per tick, GC pauses, and
 * features not in their usual state. `of` streams every event through `add`, which dispatches on
 * the event type name to the package-visible adders; those adders can also be called directly to
 * fill a summary. `text` and `headline` both recompute from the collected state through the shared
 * `drawing`, `fps` and `effects` helpers. The effects and changed-settings lines are sized to the
 * room left under LIMIT after the other lines.
 */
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

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import org.jetbrains.annotations.Nullable;

final class ProfileSummary {

    /** Minecraft ticks per second. */
    private static final double TICKS_PER_SECOND = 20.0;

    /**
     * How many handlers the Ticks line names, taking the largest totals first.
     */
    private static final int TOP_HANDLERS = 3;

    /** The most characters the summary text may come to. */
    static final int LIMIT = 1900;

    /** Effects costing less than this, GPU and CPU together, are left out. */
    private static final double TRIVIAL_MS = 0.01;

    /**
     * One second of frame readings: `mean` times `frames` gives that second's frame time for
     * `fps`, `p95` and `max` feed the Frames line, and `gpu` and `cpu` are averaged by `drawing`.
     */
    record FrameSecond(int frames, double mean, double p95, double max, double gpu, double cpu) {}

    /**
     * Insertion order is kept, and a later value for the same field overwrites the earlier one.
     */
    private final Map<String, Object> environment = new LinkedHashMap<>();

    /**
     * Appended in event order, one entry per recorded second; its size is the recorded length
     * whenever it is not empty.
     */
    private final List<FrameSecond> frames = new ArrayList<>();

    /** Effect name to its per-second readings: {gpuMs, cpuMs}. */
    private final Map<String, List<double[]>> timers = new LinkedHashMap<>();

    /** Effects that tick every Minecraft tick: their milliseconds are scaled to the frame rate. */
    private final Set<String> perTick = new HashSet<>();

    /** Tick number to the total handler time of that tick, in nanoseconds. */
    private final Map<Long, Long> ticks = new TreeMap<>();

    /** Handler to the total time over the whole recording, in nanoseconds. */
    private final Map<String, Long> handlerTotals = new HashMap<>();

    /**
     * GC pause lengths in milliseconds, sorted only when the text is built.
     */
    private final List<Double> pauses = new ArrayList<>();

    /**
     * Names of hooks reported as not in their usual state.
     */
    private final List<String> hooksMissing = new ArrayList<>();

    /**
     * Conflicts, each kept as "name (state)".
     */
    private final List<String> standingAside = new ArrayList<>();

    /**
     * Settings away from their usual value, each kept as "name=state".
     */
    private final List<String> changed = new ArrayList<>();

    /** Reads a finished recording. */
    static ProfileSummary of(Path recording) throws IOException {
        var summary = new ProfileSummary();
        // Try-with-resources closes the recording file even when reading an event throws.
        try (var file = new RecordingFile(recording)) {
            while (file.hasMoreEvents()) {
                summary.add(file.readEvent());
            }
        }
        return summary;
    }

    private void add(RecordedEvent event) {
        // Dispatches on the event type name; any type not listed falls to the empty default and is
        // ignored.
        switch (event.getEventType().getName()) {
            case "dsurround.Environment" -> {
                for (var field : event.getFields()) {
                    var name = field.getName();
                    // Every Environment field is copied except the four fields JFR itself adds to
                    // each event.
                    if (!name.equals("startTime")
                        && !name.equals("duration")
                        && !name.equals("eventThread")
                        && !name.equals("stackTrace")) {
                        this.environment.put(name, event.getValue(name));
                    }
                }
            }
            case "dsurround.Frames" -> frame(
                new FrameSecond(
                    event.getInt("frames"),
                    event.getDouble("mean"),
                    event.getDouble("p95"),
                    event.getDouble("max"),
                    event.getDouble("gpu"),
                    event.getDouble("cpu")));
            case "dsurround.RenderTimer" -> timer(
                event.getString("effect"),
                event.getDouble("gpuAverage"),
                event.getDouble("cpuAverage"),
                event.getBoolean("perTick"));
            case "dsurround.HandlerTick" -> handlerTick(
                event.getLong("tick"), event.getString("handler"), event.getLong("time"));
            // The pause duration is turned from nanoseconds into milliseconds.
            case "jdk.GCPhasePause" -> pause(event.getDuration("duration").toNanos() / 1e6);
            case "dsurround.Feature" -> feature(
                event.getString("kind"),
                event.getString("name"),
                event.getString("state"),
                event.getBoolean("usual"));
            default -> {
            }
        }
    }

    void environment(String field, Object value) {
        this.environment.put(field, value);
    }

    void frame(FrameSecond second) {
        this.frames.add(second);
    }

    void timer(String effect, double gpu, double cpu) {
        // Readings added through this overload never mark the effect as per-tick.
        timer(effect, gpu, cpu, false);
    }

    void timer(String effect, double gpu, double cpu, boolean perTick) {
        // Each call appends one reading, so every list holds at least one row; a single per-tick
        // reading marks the effect as per-tick for all of its readings.
        this.timers.computeIfAbsent(effect, e -> new ArrayList<>()).add(new double[] {gpu, cpu});
        if (perTick) {
            this.perTick.add(effect);
        }
    }

    void handlerTick(long tick, String handler, long nanos) {
        // Handlers sharing a tick number are summed into one tick total, while each handler's time
        // is also summed across all ticks.
        this.ticks.merge(tick, nanos, Long::sum);
        this.handlerTotals.merge(handler, nanos, Long::sum);
    }

    void pause(double ms) {
        this.pauses.add(ms);
    }

    void feature(String kind, String name, String state, boolean usual) {
        // Features in their usual state are never reported.
        if (usual) {
            return;
        }
        switch (kind) {
            case ProfileFeature.HOOK -> this.hooksMissing.add(name);
            case ProfileFeature.CONFLICT -> this.standingAside.add(name + " (" + state + ")");
            case ProfileFeature.SETTING -> this.changed.add(name + "=" + state);
            default -> {
            }
        }
    }

    /** {gpuMs, cpuMs} of drawing, averaged over the recorded seconds. */
    private double[] drawing() {
        // Zeros when there are no frames, which makes every share zero and makes `headline` return
        // empty.
        if (this.frames.isEmpty()) {
            return new double[] {0.0, 0.0};
        }
        double gpu = 0.0;
        double cpu = 0.0;
        for (var second : this.frames) {
            gpu += second.gpu();
            cpu += second.cpu();
        }
        return new double[] {gpu / this.frames.size(), cpu / this.frames.size()};
    }

    /**
     * Weights each second's mean by its frame count: 60 frames at 16.0 ms plus 30 at 33.0 ms give
     * 90 frames in 1950 ms, so round(1000 × 90 / 1950) = 46.
     */
    private int fps() {
        long frames = 0;
        double millis = 0.0;
        for (var second : this.frames) {
            frames += second.frames();
            millis += second.mean() * second.frames();
        }
        // Zero when nothing was counted or no time passed, which also switches off per-tick
        // scaling in `effects`.
        return frames == 0 || millis <= 0.0 ? 0 : (int) Math.round(1000.0 * frames / millis);
    }

    /** Effects worth naming, with their mean milliseconds {gpu, cpu}, costliest first. */
    private List<Map.Entry<String, double[]>> effects() {
        var effects = new ArrayList<Map.Entry<String, double[]>>();
        // The last top-level effect and its scaled means, against which the "- " entries that
        // follow it are named and compared.
        String effect = "";
        double[] effectMeans = {0.0, 0.0};
        var fps = fps();
        for (var entry : this.timers.entrySet()) {
            double gpu = 0.0;
            double cpu = 0.0;
            for (double[] row : entry.getValue()) {
                gpu += row[0];
                cpu += row[1];
            }
            // `n` is never zero, because a list is only created by `timer` together with its first
            // reading.
            var n = entry.getValue().size();
            var means = new double[] {gpu / n, cpu / n};
            var name = entry.getKey();
            if (this.perTick.contains(name) && fps > 0) {
                // A timer fires once per Minecraft tick; scale to milliseconds per rendered frame.
                means[0] *= TICKS_PER_SECOND / fps;
                // For example 0.5 ms per tick at 40 fps becomes 0.5 × 20 / 40 = 0.25 ms per frame.
                means[1] *= TICKS_PER_SECOND / fps;
            }
            if (name.startsWith("- ")) {
                // A "- " entry is part of the effect before it; it is named only when it ticks per
                // tick or costs more than that effect.
                if (!this.perTick.contains(entry.getKey()) && means[0] <= effectMeans[0] && means[1] <= effectMeans[1]) {
                    continue;
                }
                // A kept sub-entry "- Foo" under effect "Bar" is named "Bar foo".
                name = effect + " " + name.substring(2).toLowerCase(Locale.ROOT);
            } else {
                // The parent is recorded here before the trivial-cost check, so its sub-entries
                // are still judged against it even when it is itself left out.
                effect = name;
                effectMeans = means;
            }
            // Entries whose GPU and CPU means add up to less than TRIVIAL_MS are dropped.
            if (means[0] + means[1] >= TRIVIAL_MS) {
                effects.add(Map.entry(name, means));
            }
        }
        // Sorted by GPU plus CPU means, largest first.
        effects.sort(Comparator.<Map.Entry<String, double[]>>comparingDouble(e -> e.getValue()[0] + e.getValue()[1])
            .reversed());
        return effects;
    }

    /** The busiest effect, for the chat line. */
    Optional<ProfileHeadline> headline() {
        var drawing = drawing();
        // Empty when there are no frame seconds or drawing took no measured time.
        if (this.frames.isEmpty() || drawing[0] <= 0 && drawing[1] <= 0) {
            return Optional.empty();
        }
        ProfileHeadline best = null;
        for (var effect : effects()) {
            var gpuShare = share(effect.getValue()[0], drawing[0]);
            var cpuShare = share(effect.getValue()[1], drawing[1]);
            // Picks the effect with the largest single share, GPU or CPU; the strict comparison
            // keeps the earlier, costlier effect on ties.
            if (best == null || Math.max(gpuShare, cpuShare) > Math.max(best.gpuShare(), best.cpuShare())) {
                best = new ProfileHeadline(fps(), effect.getKey(), gpuShare, cpuShare);
            }
        }
        // Empty when no effect passed the trivial-cost filter.
        return Optional.ofNullable(best);
    }

    private static double share(double part, double whole) {
        // A whole of zero or less yields a zero share instead of dividing.
        return whole > 0 ? part / whole : 0.0;
    }

    /** Every line of the summary, kept within {@link #LIMIT} characters. */
    String text(String scene) {
        var lines = new ArrayList<String>();
        var e = this.environment;

        // Counts one second per frame reading; without frames it divides the tick count by 20 in
        // integers, so 130 ticks give 6 s.
        var seconds = this.frames.isEmpty() ? this.ticks.size() / (int) TICKS_PER_SECOND : this.frames.size();
        lines.add(f("Dynamic Surroundings profile: %s, %d s", scene, seconds));
        lines.add(f(
            "%s, %s mods; Java %s; %s",
            e.getOrDefault("mod", "?"),
            e.getOrDefault("mods", "?"),
            e.getOrDefault("java", "?"),
            e.getOrDefault("os", "?")));
        lines.add(f(
            "GPU: %s (%s)",
            e.getOrDefault("gpu", "?"), e.getOrDefault("driver", "?")));
        var display = f(
            "Display: %sx%s, %s, render distance %s, vsync %s, frame limit %s",
            e.getOrDefault("width", "?"),
            e.getOrDefault("height", "?"),
            e.getOrDefault("graphics", "?"),
            e.getOrDefault("renderDistance", "?"),
            Boolean.TRUE.equals(e.get("vsync")) ? "on" : "off",
            limit(e.get("frameRateLimit")));
        if (Boolean.TRUE.equals(e.get("shaderPack"))) {
            display += ", shader pack";
        }
        var devRun = e.get("devRun");
        // A dev run is only named when it is a non-empty String.
        if (devRun instanceof String run && !run.isEmpty()) {
            display += ", dev run " + run;
        }
        lines.add(display);

        var drawing = drawing();
        if (!this.frames.isEmpty()) {
            // Sorted ascending, so index length/2 is the median (the upper middle for an even
            // count) and the last entry is the worst second.
            var p95s = this.frames.stream().mapToDouble(FrameSecond::p95).sorted().toArray();
            var longest = this.frames.stream().mapToDouble(FrameSecond::max).max().orElse(0.0);
            // Derived from the rounded fps, so 46 fps shows a mean of 21.7 ms.
            var mean = fps() > 0 ? 1000.0 / fps() : 0.0;
            lines.add(f(
                "Frames: %d fps, mean %.1f ms, p95 %.1f (worst second %.1f), longest %.1f;"
                    + " drawing GPU %.2f ms, CPU %.2f ms",
                fps(),
                mean,
                p95s[p95s.length / 2],
                p95s[p95s.length - 1],
                longest,
                drawing[0],
                drawing[1]));
        }
        if (!this.ticks.isEmpty()) {
            // Each tick's summed handler time in milliseconds, sorted for the percentile.
            var totals = this.ticks.values().stream()
                .mapToDouble(n -> n / 1e6)
                .sorted()
                .toArray();
            var mean = 0.0;
            for (var t : totals) {
                mean += t;
            }
            mean /= totals.length;
            // Each handler's total is averaged over all recorded ticks: 50,000,000 ns over 100
            // ticks prints 0.50.
            var top = this.handlerTotals.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(TOP_HANDLERS)
                .map(h -> f("%s %.2f", h.getKey(), h.getValue() / 1e6 / totals.length))
                .toList();
            lines.add(f(
                "Ticks: mean %.2f ms, p95 %.2f; most: %s",
                mean, totals[Math.min(totals.length - 1, (int) (totals.length * 0.95))], String.join(", ", top)));
        }
        if (!this.pauses.isEmpty()) {
            // Median by the same upper-middle index as the frame p95s.
            var sorted = this.pauses.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            lines.add(f(
                "GC: %d pauses, median %.1f ms, longest %.1f ms",
                sorted.length, sorted[sorted.length / 2], sorted[sorted.length - 1]));
        }
        if (!this.hooksMissing.isEmpty()) {
            lines.add("Hooks not applied: " + String.join(", ", this.hooksMissing));
        }
        if (!this.standingAside.isEmpty()) {
            lines.add("Standing aside: " + String.join(", ", this.standingAside));
        }

        var entries = effects();
        var rows = new ArrayList<String>();
        for (var effect : entries) {
            var ms = effect.getValue();
            // Without frames there is no drawing time to divide by, so the percentages are left
            // off.
            if (this.frames.isEmpty()) {
                rows.add(f("%s %.2f/%.2f", effect.getKey(), ms[0], ms[1]));
            } else {
                rows.add(f(
                    "%s %.2f/%.2f (%.0f%%/%.0f%%)",
                    effect.getKey(),
                    ms[0],
                    ms[1],
                    100.0 * share(ms[0], drawing[0]),
                    100.0 * share(ms[1], drawing[1])));
            }
        }

        // The effects line goes right after the display line, or after the frames line when there
        // is one, and leaves room for at least a short changed-settings line.
        int fixed = length(lines);
        // The room subtracts the lines already built, one newline for the effects line, and the
        // minimum a changed-settings line needs.
        var effectsLine = fit(
            "Effects (ms GPU/CPU" + (this.frames.isEmpty() ? "" : ", share of drawing") + "): ",
            rows,
            LIMIT - fixed - 1 - minimum("Changed: ", this.changed));
        if (effectsLine != null) {
            lines.add(frames.isEmpty() ? 4 : 5, effectsLine);
        }
        // The changed line gets whatever room is left once the effects line has been placed.
        var changedLine = fit("Changed: ", this.changed, LIMIT - length(lines) - 1);
        if (changedLine != null) {
            lines.add(changedLine);
        }
        return String.join("\n", lines);
    }

    private static String limit(@Nullable Object frameRateLimit) {
        // A frame limit of 260 or more reads "none"; a missing value prints as "null" through
        // String.valueOf.
        return frameRateLimit instanceof Number n && n.intValue() >= 260 ? "none" : String.valueOf(frameRateLimit);
    }

    /** The characters {@code lines} comes to once joined with newlines. */
    private static int length(List<String> lines) {
        // Counts each line plus one newline, then drops the last newline; an empty list gives
        // zero.
        int length = 0;
        for (var line : lines) {
            length += line.length() + 1;
        }
        return Math.max(0, length - 1);
    }

    /** The least room a joined line needs to be written at all, or zero without items. */
    private static int minimum(String title, List<String> items) {
        // Title plus 12 matches the threshold in `fit`, so room reserved here is not refused
        // there.
        return items.isEmpty() ? 0 : title.length() + 12;
    }

    /** {@code title} and as many {@code items} as fit in {@code room} characters, with a count of the rest. */
    private static @Nullable String fit(String title, List<String> items, int room) {
        // Returns null when there is nothing to list or the room is below the title plus 12
        // characters.
        if (items.isEmpty() || room < title.length() + 12) {
            return null;
        }
        var line = new StringBuilder(title);
        int shown = 0;
        for (var item : items) {
            int left = items.size() - shown - 1;
            // Room is kept for a ", +N more" suffix while items remain: with three items, the
            // first must leave space for ", +2 more", which is 9 characters.
            int more = left > 0 ? f(", +%d more", left).length() : 0;
            // The first item adds no separator; later items add 2 characters for ", ".
            if (line.length() + (shown > 0 ? 2 : 0) + item.length() + more > room) {
                break;
            }
            if (shown > 0) {
                line.append(", ");
            }
            line.append(item);
            shown++;
        }
        if (shown < items.size()) {
            // When not even one item fits, the line becomes the title followed by "+N more" with
            // no comma.
            line.append(shown > 0 ? ", " : "").append(f("+%d more", items.size() - shown));
        }
        return line.toString();
    }

    private static String f(String format, Object... args) {
        // Locale.ROOT keeps decimal points as dots, whatever the player's locale.
        return String.format(Locale.ROOT, format, args);
    }
}
