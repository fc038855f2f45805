/*
 * Declares the end-of-tick event; IClientTickEndInvoker joins its handlers into one that is given
 * the game client each tick.
 */
package org.belnedex.dsurround.eventing;

import net.minecraft.client.Minecraft;

import org.belnedex.dsurround.lib.events.EventingFactory;
import org.belnedex.dsurround.lib.events.IPhasedEvent;

@FunctionalInterface
public interface IClientTickEnd {
    IPhasedEvent<IClientTickEnd> EVENT = EventingFactory.createPrioritizedEvent(IClientTickEndInvoker::create);

    /**
     * Called at the end of each client tick.
     */
    void onTickEnd(Minecraft client);
}
