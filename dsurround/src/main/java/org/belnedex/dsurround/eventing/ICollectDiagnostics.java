package org.belnedex.dsurround.eventing;

import org.belnedex.dsurround.lib.events.EventingFactory;
import org.belnedex.dsurround.lib.events.IPhasedEvent;

@FunctionalInterface
public interface ICollectDiagnostics {
    /**
     * ICollectDiagnosticsInvoker::create joins the registered handlers into this one callback.
     */
    IPhasedEvent<ICollectDiagnostics> EVENT = EventingFactory.createPrioritizedEvent(ICollectDiagnosticsInvoker::create);

    /**
     * Called to gather the diagnostic lines shown while the debug screen is open.
     */
    void onCollect(CollectDiagnosticsEvent event);
}
