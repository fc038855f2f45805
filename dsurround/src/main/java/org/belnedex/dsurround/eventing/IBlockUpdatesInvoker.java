/*
 * Merges the handlers into one IBlockUpdates that hands the same changed positions to each
 * handler, in list order.
 */
package org.belnedex.dsurround.eventing;

import java.util.List;

import org.belnedex.dsurround.lib.events.EventingFactory;

public final class IBlockUpdatesInvoker {

    private IBlockUpdatesInvoker() {
    }

    public static IBlockUpdates create(final List<IBlockUpdates> handlers) {
        var handlerArray = handlers.toArray(new IBlockUpdates[0]);
        return blockPositions -> {
            for (var handler : handlerArray) {
                try {
                    handler.onBlockUpdates(blockPositions);
                } catch (Throwable t) {
                    // A throwing handler is reported under the event's name and skipped, so later
                    // handlers still run.
                    EventingFactory.handlerFailed("IBlockUpdates", handler, t);
                }
            }
        };
    }
}
