/*
 * Three hooks on the client world. When a lightning bolt entity is added, it is handed to the
 * lightning handler. During vanilla's rain tick, flagged by MixinHelpers.inRainTick, which
 * MixinLevelRenderer sets, vanilla's rain sound is cancelled and replayed as the storm rain sound
 * at a scaled volume. In the same tick, particles vanilla adds are dropped while the precipitation
 * handler is active. Outside the rain tick, both of these hooks leave vanilla unchanged.
 */
package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.config.libraries.ISoundLibrary;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.mixinutils.MixinHelpers;
import org.belnedex.dsurround.processing.LightningHandler;
import org.belnedex.dsurround.processing.PrecipitationHandler;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.StormSounds;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// A lightning bolt added to the client world becomes one of the lightning handler's strikes.
/// In vanilla's rain tick: the storm's rain sound plays in place of vanilla's, and vanilla's
/// splashes are hidden while the particle rain makes its own.
@Mixin(ClientLevel.class)
public class MixinClientLevel {

    /**
     * With require = 0 the game still loads if this injection finds no target; bolts then go
     * unnoticed.
     */
    @Inject(method = "addEntity", at = @At("TAIL"), require = 0)
    private void dsurround$lightningBolt(final Entity entity, final CallbackInfo ci) {
        // Only lightning bolts are passed on; every other entity is ignored.
        if (entity instanceof final LightningBolt bolt)
            ContainerManager.resolve(LightningHandler.class).onBolt(bolt);
    }

    @Inject(method = "playLocalSound(DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V", at = @At("HEAD"), cancellable = true)
    private void dsurround$rainSound(final double x, final double y, final double z, final SoundEvent sound, final SoundSource source,
                                     final float volume, final float pitch, final boolean distanceDelay, final CallbackInfo ci) {
        // All three must hold: the call is inside the rain tick, the sound is vanilla's rain, and
        // storm sounds are enabled. Otherwise vanilla plays its own sound.
        if (!MixinHelpers.inRainTick || sound != SoundEvents.WEATHER_RAIN || !Client.Config.weatherOptions.enableStormSounds)
            return;
        // Cancelling stops vanilla's rain sound before the replacement is played.
        ci.cancel();
        // The replacement's volume is the original volume times StormSounds.calmShare of this
        // intensity. The replay calls playLocalSound again and re-enters this hook, where it is
        // caught again only if the library returns vanilla's rain event.
        final float rainLevel = ContainerManager.resolve(IWeatherSimulation.class).intensity();
        ((ClientLevel) (Object) this).playLocalSound(x, y, z, ContainerManager.resolve(ISoundLibrary.class).getSound(StormSounds.RAIN),
                source, volume * StormSounds.calmShare(rainLevel), pitch, distanceDelay);
    }

    /**
     * The check ignores the particle type: any particle added during the rain tick is dropped
     * while the precipitation handler is active.
     */
    @Inject(method = "addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V", at = @At("HEAD"), cancellable = true)
    private void dsurround$vanillaRainSplash(final ParticleOptions options, final double x, final double y, final double z,
                                             final double xd, final double yd, final double zd, final CallbackInfo ci) {
        if (MixinHelpers.inRainTick && ContainerManager.resolve(PrecipitationHandler.class).isActive())
            ci.cancel();
    }
}
