/*
 * Joins the reload handlers into one IReloadEvent that gives each handler, in list order, the same
 * resource manager and scope.
 */
package org.belnedex.dsurround.eventing;

import java.util.List;

import net.minecraft.server.packs.resources.ResourceManager;

import org.belnedex.dsurround.lib.events.EventingFactory;

public final class IReloadEventInvoker {

    private IReloadEventInvoker() {
    }

    public static IReloadEvent create(final List<IReloadEvent> handlers) {
        var handlerArray = handlers.toArray(new IReloadEvent[0]);
        return (resourceManager, scope) -> {
            for (var handler : handlerArray) {
                try {
                    handler.onReload(resourceManager, scope);
                } catch (Throwable t) {
                    // Errors are caught per handler, so one failed reload handler leaves the
                    // others free to run.
                    EventingFactory.handlerFailed("IReloadEvent", handler, t);
                }
            }
        };
    }
}
