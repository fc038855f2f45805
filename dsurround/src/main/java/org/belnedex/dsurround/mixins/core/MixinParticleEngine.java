package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.belnedex.dsurround.mixinutils.IWindBlownParticle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// The vanilla particles the engine is given are blown by the wind; the mod's own push themselves.
@Mixin(ParticleEngine.class)
public class MixinParticleEngine {

    @Inject(method = "add", at = @At("HEAD"), require = 0)
    private void dsurround$markWindBlown(final Particle particle, final CallbackInfo ci) {
        // Only classes in vanilla's own packages are marked; the mod's and other mods' particles
        // pass. The cast holds because MixinParticle gives every Particle the interface.
        if (particle.getClass().getName().startsWith("net.minecraft."))
            ((IWindBlownParticle) particle).dsurround$setWindBlown();
    }
}
