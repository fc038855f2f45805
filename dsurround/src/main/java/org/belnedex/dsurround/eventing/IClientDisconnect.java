/*
 * Declares the leave-world event; IClientDisconnectInvoker combines its handlers into one that
 * receives the game client on disconnect.
 */
package org.belnedex.dsurround.eventing;

import net.minecraft.client.Minecraft;

import org.belnedex.dsurround.lib.events.EventingFactory;
import org.belnedex.dsurround.lib.events.IPhasedEvent;

@FunctionalInterface
public interface IClientDisconnect {
    IPhasedEvent<IClientDisconnect> EVENT = EventingFactory.createPrioritizedEvent(IClientDisconnectInvoker::create);

    /**
     * Called when the client leaves a world.
     */
    void onDisconnect(Minecraft client);
}
