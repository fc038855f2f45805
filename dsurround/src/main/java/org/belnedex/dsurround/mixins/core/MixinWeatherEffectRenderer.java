/*
 * Hooks vanilla's weather rendering twice. Before it starts, the precipitation handler gets to
 * draw, and vanilla's pass is skipped when the handler reports that it drew. When vanilla does
 * draw, every rain level it reads inside render first passes through the weather simulation, so
 * its rain and snow follow the simulated storm rather than the level's raw value.
 */
package org.belnedex.dsurround.mixins.core;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.PrecipitationHandler;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Draws the particle rain and snow in place of vanilla's, and vanilla's, when drawn, at the
/// storm's strength.
@Mixin(WeatherEffectRenderer.class)
public class MixinWeatherEffectRenderer {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void dsurround$renderPrecipitation(final ClientLevel level, final int ticks, final float partialTick,
                                               final Vec3 cameraPosition, final CallbackInfo ci) {
        // A true result cancels the rest of render, so neither vanilla's drawing nor the
        // rain-level hook below runs that frame.
        if (ContainerManager.resolve(PrecipitationHandler.class).render(GameUtils.getMC().gameRenderer.lightTexture(), partialTick))
            ci.cancel();
    }

    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getRainLevel(F)F"))
    private float dsurround$stormRainLevelDrawn(final float rainLevel) {
        return ContainerManager.resolve(IWeatherSimulation.class).rainLevel(rainLevel);
    }
}
