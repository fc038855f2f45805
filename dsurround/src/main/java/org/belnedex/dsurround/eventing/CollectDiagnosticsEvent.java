package org.belnedex.dsurround.eventing;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.belnedex.dsurround.effects.RenderTimer;

/// The diagnostic lines gathered from the handlers, by section.
public final class CollectDiagnosticsEvent {

    public enum Section {
        Systems,
        Render
    }

    /**
     * EnumMap keeps the sections in enum order; a section gets its list only when its first line
     * is added.
     */
    private final Map<Section, List<String>> lines = new EnumMap<>(Section.class);

    public void add(final Section section, final String line) {
        this.lines.computeIfAbsent(section, s -> new ArrayList<>()).add(line);
    }

    /// A timer's line: its name, the CPU and GPU milliseconds (average, peak), a tick's rather
    /// than a frame's where it is timed by the tick, and what it drew where it counts that.
    public void add(final Section section, final RenderTimer timer) {
        // E.g. "fog: 0.12, 0.40 / 0.30, 1.05 per tick, 12 drawn". A NaN timing prints "-", and a
        // NaN count drops the drawn part.
        add(section, "%s: %s, %s / %s, %s%s%s".formatted(timer.name(), ms(timer.getCpuMSecs()), ms(timer.getCpuPeakMSecs()),
                ms(timer.getMSecs()), ms(timer.getPeakMSecs()), timer.isPerTick() ? " per tick" : "",
                Double.isNaN(timer.getCount()) ? "" : ", %.0f drawn".formatted(timer.getCount())));
    }

    private static String ms(final double value) {
        return Double.isNaN(value) ? "-" : "%.2f".formatted(value);
    }

    public List<String> getSectionText(final Section section) {
        // A section with no lines gives an immutable empty list; any other gives its live list.
        return this.lines.getOrDefault(section, List.of());
    }
}
