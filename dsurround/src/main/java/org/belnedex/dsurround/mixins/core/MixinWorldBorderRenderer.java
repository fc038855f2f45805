/*
 * Injects at the head of the world border render and does nothing unless MixinHelpers marks the
 * level's weather pass as running.
 */
package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.renderer.WorldBorderRenderer;
import net.minecraft.client.renderer.state.WorldBorderRenderState;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.mixinutils.MixinHelpers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// During the level's weather pass, draws ground fog and lightning, each inside its guard, before
/// the world border.
@Mixin(WorldBorderRenderer.class)
public class MixinWorldBorderRenderer {

    /**
     * With require = 0, a missing target leaves the game loading without this hook instead of
     * failing.
     */
    @Inject(
            method = "render",
            at = @At("HEAD"),
            require = 0)
    private void dsurround$beforeWorldBorder(final WorldBorderRenderState worldBorderRenderState,
                                             final Vec3 cameraPos,
                                             final double minY,
                                             final double maxY,
                                             final CallbackInfo ci) {
        // Outside the weather pass, the border renders alone, without either effect.
        if (!MixinHelpers.inLevelWeatherPass) {
            return;
        }
        // Ground fog goes first and lightning follows; each goes through its own guard,
        // independently of the other.
        MixinHelpers.GROUND_FOG_GUARD.run(() -> MixinHelpers.groundFog().renderAfterWeather());
        MixinHelpers.LIGHTNING_GUARD.run(() -> MixinHelpers.lightning().render());
    }
}
