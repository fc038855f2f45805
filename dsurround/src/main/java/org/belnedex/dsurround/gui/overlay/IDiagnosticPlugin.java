package org.belnedex.dsurround.gui.overlay;

import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;

/// Adds lines to the diagnostics the debug screen shows.
public interface IDiagnosticPlugin {

    /**
     * Adds its lines to the event's sections when diagnostics are collected.
     */
    void onCollect(CollectDiagnosticsEvent event);
}
