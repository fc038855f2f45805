package org.belnedex.dsurround.eventing;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.belnedex.dsurround.lib.events.EventingFactory;

public final class ILightUpdateInvoker {

    private ILightUpdateInvoker() {
    }

    public static ILightUpdate create(final List<ILightUpdate> handlers) {
        var $handlers = handlers.toArray(new ILightUpdate[0]);
        return (type, chunkPos) -> {
            for (var $handler : $handlers) {
                try {
                    $handler.onLightUpdate(type, chunkPos);
                } catch (Throwable $t) {
                    EventingFactory.handlerFailed("ILightUpdate", $handler, $t);
                }
            }
        };
    }
}
