/*
 * Builds the one IChunkLoad the event raises: each handler, in list order, gets the same level and
 * chunk position.
 */
package org.belnedex.dsurround.eventing;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.belnedex.dsurround.lib.events.EventingFactory;

public final class IChunkLoadInvoker {

    private IChunkLoadInvoker() {
    }

    public static IChunkLoad create(final List<IChunkLoad> handlers) {
        var handlerArray = handlers.toArray(new IChunkLoad[0]);
        return (level, chunkPos) -> {
            for (var handler : handlerArray) {
                try {
                    handler.onChunkLoad(level, chunkPos);
                } catch (Throwable t) {
                    // A failure is logged under the event's name, and the remaining handlers still
                    // get the chunk.
                    EventingFactory.handlerFailed("IChunkLoad", handler, t);
                }
            }
        };
    }
}
