/*
 * Joins the end-of-tick handlers into one IClientTickEnd that calls them in list order with the
 * same client.
 */
package org.belnedex.dsurround.eventing;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.belnedex.dsurround.lib.events.EventingFactory;

public final class IClientTickEndInvoker {

    private IClientTickEndInvoker() {
    }

    public static IClientTickEnd create(final List<IClientTickEnd> handlers) {
        // The array is taken once, when the invoker is built, and reused on every tick.
        var handlerArray = handlers.toArray(new IClientTickEnd[0]);
        return client -> {
            for (var handler : handlerArray) {
                try {
                    handler.onTickEnd(client);
                } catch (Throwable t) {
                    EventingFactory.handlerFailed("IClientTickEnd", handler, t);
                }
            }
        };
    }
}
