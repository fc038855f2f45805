/*
 * Adds wind drift to particles that have been marked wind-blown. Marking stores the particle's
 * shelter exposure at its current block. On each tick, the x and z deltas passed to move get a
 * wind velocity added, which SceneWind.drift eases toward the wind at the particle's position,
 * weighted by the stored exposure. Particles that are never marked keep an exposure of 0 and move
 * as in vanilla.
 */
package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;

import org.belnedex.dsurround.mixinutils.IWindBlownParticle;
import org.belnedex.dsurround.runtime.weather.SceneWind;
import org.belnedex.dsurround.runtime.weather.Shelter;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/// A wind-blown particle's step takes the wind's share of its motion, which drifts toward the wind's push.
@Mixin(Particle.class)
public abstract class MixinParticle implements IWindBlownParticle {

    @Shadow @Final protected ClientLevel level;
    @Shadow protected double x;
    @Shadow protected double y;
    @Shadow protected double z;

    /// How exposed the particle was when marked wind-blown; 0 leaves it to its own motion.
    @Unique private float dsurround$exposure;
    /**
     * Kept between ticks, so the drift eases toward the wind rather than jumping to it.
     */
    @Unique private float dsurround$windX;
    @Unique private float dsurround$windZ;

    @Override
    public void dsurround$setWindBlown() {
        // Exposure is sampled once, when the particle is marked; later moving into or out of
        // shelter does not change it.
        this.dsurround$exposure = Shelter.exposure(this.level, BlockPos.containing(this.x, this.y, this.z));
    }

    /**
     * Index 0 is move's x argument; with require = 0 the mod still loads if the call is not found.
     */
    @ModifyArg(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/particle/Particle;move(DDD)V"), index = 0, require = 0)
    private double dsurround$driftX(final double dx) {
        // The exact-zero check skips the wind lookup for particles that are unmarked or were fully
        // sheltered when marked.
        if (this.dsurround$exposure == 0.0F)
            return dx;
        this.dsurround$windX = SceneWind.drift(this.dsurround$windX, SceneWind.x(this.x, this.z), this.dsurround$exposure);
        return dx + this.dsurround$windX;
    }

    /**
     * Index 2 is the z argument; y is never altered, so the wind neither lifts nor drops
     * particles.
     */
    @ModifyArg(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/particle/Particle;move(DDD)V"), index = 2, require = 0)
    private double dsurround$driftZ(final double dz) {
        if (this.dsurround$exposure == 0.0F)
            return dz;
        this.dsurround$windZ = SceneWind.drift(this.dsurround$windZ, SceneWind.z(this.x, this.z), this.dsurround$exposure);
        return dz + this.dsurround$windZ;
    }
}
