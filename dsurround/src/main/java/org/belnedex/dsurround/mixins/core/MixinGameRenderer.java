/*
 * Calls the precipitation handler's beginFrame just before vanilla's GameRenderer hands the frame
 * to LevelRenderer.renderLevel, passing the main camera and the frame's partial tick. By this
 * point vanilla has placed the camera for the frame, so the handler works from the frame's view.
 */
package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.PrecipitationHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Once the camera is placed for the frame, starts building the rain and snow meshes while the
/// level is drawn.
@Mixin(GameRenderer.class)
public class MixinGameRenderer {

    /**
     * Injects at the renderLevel call site rather than at the method head, so the camera is
     * already set up.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;Lnet/minecraft/client/Camera;Lcom/mojang/blaze3d/vertex/PoseStack;)V"))
    private void dsurround$beginLevel(final DeltaTracker deltaTracker, final CallbackInfo ci) {
        ContainerManager.resolve(PrecipitationHandler.class).beginFrame(
                ((GameRenderer) (Object) this).getMainCamera(), deltaTracker.getGameTimeDeltaPartialTick(false));
    }
}
