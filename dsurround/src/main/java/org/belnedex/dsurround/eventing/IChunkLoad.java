package org.belnedex.dsurround.eventing;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.belnedex.dsurround.lib.events.EventingFactory;
import org.belnedex.dsurround.lib.events.IPhasedEvent;

@FunctionalInterface
public interface IChunkLoad {
    /**
     * IChunkLoadInvoker::create is the factory that joins the registered handlers into one
     * callback called with the level and position.
     */
    IPhasedEvent<IChunkLoad> EVENT = EventingFactory.createPrioritizedEvent(IChunkLoadInvoker::create);

    /**
     * Called when a chunk of the client's world is loaded.
     *
     * @param level       The world the chunk is in
     * @param chunkPos    The position of the chunk
     */
    void onChunkLoad(ClientLevel level, ChunkPos chunkPos);
}
