package org.belnedex.dsurround.eventing;

import net.minecraft.server.packs.resources.ResourceManager;

import org.belnedex.dsurround.lib.events.EventingFactory;
import org.belnedex.dsurround.lib.events.IPhasedEvent;

@FunctionalInterface
public interface IReloadEvent {
    /**
     * IReloadEventInvoker::create joins the registered handlers into one callback. Every handler
     * is called for both scopes, so each must check the scope itself.
     */
    IPhasedEvent<IReloadEvent> EVENT = EventingFactory.createPrioritizedEvent(IReloadEventInvoker::create);

    /**
     * Called when the game has reloaded what the scope names.
     *
     * @param resourceManager The resources after the reload
     * @param scope           What was reloaded
     */
    void onReload(ResourceManager resourceManager, Scope scope);

    enum Scope {
        /** The resource packs: textures, sounds, shaders and the like. */
        RESOURCES,
        /** Only the tags. */
        TAGS
    }
}
