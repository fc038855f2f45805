/*
 * Joins the diagnostics handlers into one ICollectDiagnostics that hands a single shared event to
 * each handler in list order, so their lines build up in it.
 */
package org.belnedex.dsurround.eventing;

import java.util.List;

import org.belnedex.dsurround.lib.events.EventingFactory;

public final class ICollectDiagnosticsInvoker {

    private ICollectDiagnosticsInvoker() {
    }

    public static ICollectDiagnostics create(final List<ICollectDiagnostics> handlers) {
        var handlerArray = handlers.toArray(new ICollectDiagnostics[0]);
        return event -> {
            for (var handler : handlerArray) {
                try {
                    handler.onCollect(event);
                } catch (Throwable t) {
                    // A failing handler is logged, and the rest still add their lines.
                    EventingFactory.handlerFailed("ICollectDiagnostics", handler, t);
                }
            }
        };
    }
}
