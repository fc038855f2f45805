/*
 * Combines the registered light-update handlers into one handler that calls each in list order,
 * passing any throwable to the eventing factory and carrying on with the rest.
 */
package org.belnedex.dsurround.eventing;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.belnedex.dsurround.lib.events.EventingFactory;

public final class ILightUpdateInvoker {

    private ILightUpdateInvoker() {
    }

    public static ILightUpdate create(final List<ILightUpdate> handlers) {
        // Copied once at creation, so later changes to the list do not reach this invoker.
        var handlerArray = handlers.toArray(new ILightUpdate[0]);
        return (type, sectionPos) -> {
            for (var handler : handlerArray) {
                try {
                    handler.onLightUpdate(type, sectionPos);
                } catch (Throwable t) {
                    EventingFactory.handlerFailed("ILightUpdate", handler, t);
                }
            }
        };
    }
}
