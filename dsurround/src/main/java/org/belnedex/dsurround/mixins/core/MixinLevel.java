/*
 * Changes Level.getRainLevel's result only when two conditions hold: the call happens inside
 * vanilla's rain tick, flagged by MixinHelpers.inRainTick, and the level is a ClientLevel. The
 * weather simulation then maps vanilla's rain level to the value returned; every other call gets
 * vanilla's value.
 */
package org.belnedex.dsurround.mixins.core;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.mixinutils.MixinHelpers;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Vanilla's rain tick reads the client level's rain at the storm's strength.
@Mixin(Level.class)
public class MixinLevel {

    @ModifyReturnValue(method = "getRainLevel", at = @At("RETURN"))
    private float dsurround$stormRainLevelTicked(final float rainLevel) {
        // The cast through Object is needed because the mixin class is not a Level at compile
        // time.
        return MixinHelpers.inRainTick && (Object) this instanceof ClientLevel ? ContainerManager.resolve(IWeatherSimulation.class).rainLevel(rainLevel) : rainLevel;
    }
}
