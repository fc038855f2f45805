/*
 * Hooks the start and the end of each chunk layer group's draw, and for the translucent group only
 * calls the window frost handler: its depth first, then the frost. The handler is resolved from
 * the container on each call.
 */
package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.WindowFrostHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Draws the window frost round the translucent terrain: its depth before it, the frost itself after it.
@Mixin(ChunkSectionsToRender.class)
public class MixinChunkSectionsToRender {

    /**
     * Runs at the head of renderGroup, before any translucent section is drawn.
     */
    @Inject(method = "renderGroup", at = @At("HEAD"))
    private void dsurround$frostDepthBeforeTranslucent(final ChunkSectionLayerGroup group, final CallbackInfo ci) {
        // Every other group passes through untouched.
        if (group == ChunkSectionLayerGroup.TRANSLUCENT)
            ContainerManager.resolve(WindowFrostHandler.class).renderDepth();
    }

    /**
     * Runs at the tail, after the translucent sections are drawn, so the frost lands on top of
     * them.
     */
    @Inject(method = "renderGroup", at = @At("TAIL"))
    private void dsurround$frostAfterTranslucentTerrain(final ChunkSectionLayerGroup group, final CallbackInfo ci) {
        if (group == ChunkSectionLayerGroup.TRANSLUCENT)
            ContainerManager.resolve(WindowFrostHandler.class).render();
    }
}
