/*
 * Subscribes to diagnostics collection when constructed. On each collection it adds every
 * non-stale render timer to the Render section, preceded by a single header line.
 */
package org.belnedex.dsurround.gui.overlay.plugins;

import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.effects.RenderTimers;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.gui.overlay.IDiagnosticPlugin;
import org.belnedex.dsurround.lib.di.Cacheable;

/**
 * Collect the cost/peak of every non-stale render timer onto the Render section, under a single header line.
 */
@Cacheable
public final class RenderTimersPlugin implements IDiagnosticPlugin {

    public RenderTimersPlugin() {
        ICollectDiagnostics.EVENT.register(this::onCollect);
    }

    @Override
    public void onCollect(final CollectDiagnosticsEvent event) {
        // The header is added lazily, so when every timer is stale, or none exist, nothing at all
        // is added to the Render section.
        boolean headed = false;
        for (final RenderTimer t : RenderTimers.ALL) {
            if (t.isStale())
                continue;
            if (!headed) {
                event.add(CollectDiagnosticsEvent.Section.Render, "ms per frame: CPU avg, peak / GPU avg, peak");
                headed = true;
            }
            // Each timer is passed as an object rather than preformatted text.
            event.add(CollectDiagnosticsEvent.Section.Render, t);
        }
    }
}
