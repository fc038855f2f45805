package org.belnedex.dsurround.eventing;

import it.unimi.dsi.fastutil.longs.LongCollection;

import org.belnedex.dsurround.lib.events.EventingFactory;
import org.belnedex.dsurround.lib.events.IPhasedEvent;

@FunctionalInterface
public interface IBlockUpdates {
    /**
     * IBlockUpdatesInvoker::create is the factory that joins the registered handlers into this one
     * callback.
     */
    IPhasedEvent<IBlockUpdates> EVENT = EventingFactory.createPrioritizedEvent(IBlockUpdatesInvoker::create);

    /**
     * Called when blocks of the client's world change.
     *
     * @param blockPositions The packed positions of the changed blocks
     */
    void onBlockUpdates(LongCollection blockPositions);
}
