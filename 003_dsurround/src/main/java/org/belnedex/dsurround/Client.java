package org.belnedex.dsurround;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.belnedex.dsurround.network.MapCenterPayload;
import org.belnedex.dsurround.processing.CritWordHandler;
import org.belnedex.dsurround.server.MapCenterSyncService;

/// The mod's entry, constructed by NeoForge on the client: creates the services and
/// joins them to the game's events.
@Mod(value = Constants.MOD_ID, dist = Dist.CLIENT)
public final class Client {

    public Client(final IEventBus modEventBus) {
        modEventBus.addListener(MapCenterPayload::register);
        NeoForge.EVENT_BUS.register(new MapCenterSyncService());
        NeoForge.EVENT_BUS.addListener(Client::afterEntities);
    }

    private static void afterEntities(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES)
            return;
        final var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        CritWordHandler.render(event.getPoseStack(), buffers, event.getCamera());
        buffers.endBatch();
    }
}
