/*
 * Lets the lightning handler take over drawing a bolt. Before vanilla's bolt renderer runs, the
 * handler is asked whether it draws this bolt, and vanilla's render is skipped when it does. Bolts
 * the handler does not claim are drawn by vanilla as before.
 */
package org.belnedex.dsurround.mixins.core;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LightningBoltRenderer;
import net.minecraft.world.entity.LightningBolt;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.LightningHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Vanilla's bolt is not drawn when the lightning handler draws it.
@Mixin(LightningBoltRenderer.class)
public class MixinLightningBoltRenderer {

    /**
     * With require = 0 the mod still loads when this render signature is absent, and vanilla then
     * always draws the bolts.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void dsurround$vanillaBolt(final LightningBolt bolt, final float entityYaw, final float partialTicks,
                                       final PoseStack poseStack, final MultiBufferSource buffer, final int packedLight,
                                       final CallbackInfo ci) {
        // Bolts reach the handler through MixinClientLevel's addEntity hook.
        if (ContainerManager.resolve(LightningHandler.class).drawsBolt(bolt))
            ci.cancel();
    }
}
