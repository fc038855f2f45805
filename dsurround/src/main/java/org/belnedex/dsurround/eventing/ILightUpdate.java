package org.belnedex.dsurround.eventing;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.belnedex.dsurround.lib.events.EventingFactory;
import org.belnedex.dsurround.lib.events.IPhasedEvent;

@FunctionalInterface
public interface ILightUpdate {
    /**
     * ILightUpdateInvoker::create is the factory that joins the registered handlers into one
     * callback taking the layer and section.
     */
    IPhasedEvent<ILightUpdate> EVENT = EventingFactory.createPrioritizedEvent(ILightUpdateInvoker::create);

    /**
     * Called when the lighting of a chunk section is updated.
     *
     * @param type        Type of lighting being updated
     * @param sectionPos  The position of the section being updated
     */
    void onLightUpdate(LightLayer type, SectionPos sectionPos);
}
