/*
 * Forwards each light change that the client chunk cache hears of to the listeners of the
 * ILightUpdate event, with its light layer and section position.
 */
package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.belnedex.dsurround.eventing.ILightUpdate;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Passes the light engine's section updates on to the mod.
@Mixin(ClientChunkCache.class)
public class MixinClientChunkCache {

    /**
     * Injected at HEAD without cancelling, so vanilla's own light handling still runs after the
     * listeners.
     */
    @Inject(method = "onLightUpdate", at = @At("HEAD"))
    private void dsurround$lightUpdate(final LightLayer layer, final SectionPos pos, final CallbackInfo ci) {
        ILightUpdate.EVENT.raise().onLightUpdate(layer, pos);
    }
}
