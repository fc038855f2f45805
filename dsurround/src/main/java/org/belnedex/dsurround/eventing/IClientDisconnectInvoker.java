/*
 * Builds the one IClientDisconnect the event raises, passing the same client to every handler in
 * the order of the given list.
 */
package org.belnedex.dsurround.eventing;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.belnedex.dsurround.lib.events.EventingFactory;

public final class IClientDisconnectInvoker {

    private IClientDisconnectInvoker() {
    }

    public static IClientDisconnect create(final List<IClientDisconnect> handlers) {
        var handlerArray = handlers.toArray(new IClientDisconnect[0]);
        return client -> {
            for (var handler : handlerArray) {
                try {
                    handler.onDisconnect(client);
                } catch (Throwable t) {
                    // Catching each failure here keeps one handler's error from stopping the
                    // handlers after it.
                    EventingFactory.handlerFailed("IClientDisconnect", handler, t);
                }
            }
        };
    }
}
