package org.belnedex.dsurround.eventing;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/// The diagnostic lines gathered from the handlers, by section.
public final class CollectDiagnosticsEvent {

    public enum Section {
        Systems,
        Render
    }

    private final Map<Section, List<String>> lines = new EnumMap<>(Section.class);

    public void add(final Section section, final String line) {
        this.lines.computeIfAbsent(section, s -> new ArrayList<>()).add(line);
    }

    public List<String> getSectionText(final Section section) {
        return this.lines.getOrDefault(section, List.of());
    }
}
