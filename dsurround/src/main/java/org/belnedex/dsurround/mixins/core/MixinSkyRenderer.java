/*
 * Tints the two colours the sky renderer returns. Each colour is split into float channels and
 * handed to the fog handler from the container, which may change them in place, and then packed
 * back. The sunrise and sunset colour hands over its alpha too, so the handler can fade it, while
 * the sky colour keeps its own alpha.
 */
package org.belnedex.dsurround.mixins.core;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.util.ARGB;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.FogHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// A dust storm tints the sky and the sunrise and sunset toward its dust.
@Mixin(SkyRenderer.class)
public class MixinSkyRenderer {

    @ModifyReturnValue(method = "computeSkyColor", at = @At("RETURN"))
    private int dsurround$tintSkyColor(final int color, @Local(argsOnly = true) final float partialTick) {
        final float[] rgb = { ARGB.redFloat(color), ARGB.greenFloat(color), ARGB.blueFloat(color) };
        ContainerManager.resolve(FogHandler.class).tintFogColor(rgb, partialTick);
        // Alpha is read from the untouched colour; only the three tinted channels come from the
        // array.
        return ARGB.colorFromFloat(ARGB.alphaFloat(color), rgb[0], rgb[1], rgb[2]);
    }

    @ModifyReturnValue(method = "computeSunriseAndSunsetColor", at = @At("RETURN"))
    private int dsurround$tintSunsetColor(final int color, @Local(argsOnly = true) final float partialTick) {
        final float[] rgba = { ARGB.redFloat(color), ARGB.greenFloat(color), ARGB.blueFloat(color), ARGB.alphaFloat(color) };
        ContainerManager.resolve(FogHandler.class).tintSunsetColor(rgba, partialTick);
        return ARGB.colorFromFloat(rgba[3], rgba[0], rgba[1], rgba[2]);
    }
}
