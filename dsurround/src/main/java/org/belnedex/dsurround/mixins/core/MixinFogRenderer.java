/*
 * Makes two edits to vanilla's fog. In setupFog, the fog data is handed to the fog handler just
 * before it is uploaded, along with vanilla's render distance end and the frame's partial tick,
 * and the handler's result is uploaded in its place. In computeFogColor, the result is copied into
 * an rgb array that the handler may tint in place, then written back.
 */
package org.belnedex.dsurround.mixins.core;

import org.joml.Vector4f;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.FogHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/// The fog range calculators set how far the frame's fog reaches, and a dust storm tints its color.
@Mixin(FogRenderer.class)
public class MixinFogRenderer {

    /**
     * ModifyArg swaps the argument of the updateBuffer call, so the data the handler returns is
     * the data that gets uploaded.
     */
    @ModifyArg(method = "setupFog", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/fog/FogRenderer;updateBuffer(Lnet/minecraft/client/renderer/fog/FogData;)V"))
    private FogData dsurround$fogRange(final FogData data, @Local(argsOnly = true) final DeltaTracker deltaTracker) {
        // renderDistanceEnd is read from the data before the handler runs, so the handler receives
        // vanilla's value even if it changes the data.
        return ContainerManager.resolve(FogHandler.class).render(data, data.renderDistanceEnd, deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    @ModifyReturnValue(method = "computeFogColor", at = @At("RETURN"))
    private Vector4f dsurround$tintFogColor(final Vector4f color, @Local(argsOnly = true) final float partialTick) {
        // The handler works on a float array, so the color's red, green and blue are copied out
        // and written back afterwards.
        final float[] rgb = { color.x, color.y, color.z };
        ContainerManager.resolve(FogHandler.class).tintFogColor(rgb, partialTick);
        // Alpha stays as vanilla computed it, and the vector vanilla made is set in place and
        // returned.
        return color.set(rgb[0], rgb[1], rgb[2], color.w);
    }
}
