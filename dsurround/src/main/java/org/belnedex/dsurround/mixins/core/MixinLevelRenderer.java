/*
 * Sets two flags in MixinHelpers that other hooks read: inLevelWeatherPass for the length of
 * addWeatherPass, and inRainTick while tick runs vanilla's tickRainParticles. Before the weather
 * pass, the ground fog is drawn through GROUND_FOG_GUARD. Each flag is cleared in a finally block,
 * so an exception inside vanilla's call cannot leave it set and make later hooks act outside the
 * pass.
 */
package org.belnedex.dsurround.mixins.core;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Camera;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.mixinutils.MixinHelpers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Marks the level's weather pass and vanilla's rain tick for the hooks that act within them; the
/// ground fog draws just before the weather pass (where Fabulous graphics do not draw it after).
@Mixin(LevelRenderer.class)
public class MixinLevelRenderer {

    @WrapMethod(method = "addWeatherPass")
    private void dsurround$markWeatherPass(final Vec3 cameraPosition, final float partialTick, final Operation<Void> original) {
        // The ground fog is drawn before the flag is set, so its rendering does not count as part
        // of the weather pass.
        MixinHelpers.GROUND_FOG_GUARD.run(() -> MixinHelpers.groundFog().renderBeforeWeather());
        MixinHelpers.inLevelWeatherPass = true;
        try {
            // Because the whole method is wrapped, the flag covers everything vanilla does in the
            // pass.
            original.call(cameraPosition, partialTick);
        } finally {
            MixinHelpers.inLevelWeatherPass = false;
        }
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/WeatherEffectRenderer;tickRainParticles(Lnet/minecraft/client/multiplayer/ClientLevel;Lnet/minecraft/client/Camera;ILnet/minecraft/client/ParticleStatus;)V"))
    private void dsurround$rainTick(final WeatherEffectRenderer renderer, final ClientLevel level, final Camera camera,
                                    final int ticks, final ParticleStatus particleStatus, final Operation<Void> original) {
        // MixinLevel's rain level and MixinClientLevel's sound and particle hooks read this flag,
        // which limits their effect to the rain tick.
        MixinHelpers.inRainTick = true;
        try {
            original.call(renderer, level, camera, ticks, particleStatus);
        } finally {
            // Cleared even if ticking the rain particles throws.
            MixinHelpers.inRainTick = false;
        }
    }
}
