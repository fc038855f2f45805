/*
 * Replaces the rain level that vanilla's atmospheric fog setup reads with the weather simulation's
 * rain level. The fog therefore thickens with the mod's storm rather than with vanilla's rain
 * alone.
 */
package org.belnedex.dsurround.mixins.core;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// The rain draws the fog in at the storm's strength.
@Mixin(AtmosphericFogEnvironment.class)
public class MixinAtmosphericFogEnvironment {

    /**
     * Only the value returned by this one getRainLevel call inside setupFog changes; the level's
     * own rain level stays as it is.
     */
    @ModifyExpressionValue(method = "setupFog", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getRainLevel(F)F"))
    private float dsurround$stormRainFog(final float rainLevel) {
        // The simulation is given vanilla's value and returns the value the fog uses.
        return ContainerManager.resolve(IWeatherSimulation.class).rainLevel(rainLevel);
    }
}
