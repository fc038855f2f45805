/*
 * On the client, when a living entity receives the death entity event, five DeathMist particles
 * are spawned, scattered over its bounding box. Each puff gets a small random horizontal drift and
 * a fixed upward push. Its scale is the entity's width over 0.6, so larger mobs leave larger
 * puffs.
 */
package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityEvent;
import net.minecraft.world.entity.LivingEntity;

import org.belnedex.dsurround.effects.particles.DeathMist;
import org.belnedex.dsurround.lib.GameUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// A mob that dies on the client leaves a few puffs of dark mist over its body, scaled to its size.
@Mixin(LivingEntity.class)
public class MixinLivingEntity {

    @Unique private static final int PUFFS = 5;

    /// The width of a player-sized mob, whose puffs are of scale 1.
    @Unique private static final float SIZE = 0.6F;

    @Inject(method = "handleEntityEvent", at = @At("HEAD"), require = 0)
    private void dsurround$deathPuffs(final byte id, final CallbackInfo ci) {
        final LivingEntity entity = (LivingEntity) (Object) this;
        // Any other event id, or a level that is not a ClientLevel, returns at once, so only the
        // client spawns particles.
        if (id != EntityEvent.DEATH || !(entity.level() instanceof final ClientLevel level))
            return;
        final RandomSource random = level.random;
        // For example, a width of 1.2 gives a scale of 2, and the puffs spread up to 0.6 either
        // side of the entity's x and z.
        final float width = entity.getBbWidth();
        // Horizontal speed lies in [-0.025, 0.025) on x and on z; the vertical speed is a steady
        // 0.02.
        for (int i = 0; i < PUFFS; i++)
            GameUtils.getParticleManager().add(DeathMist.create(level,
                    entity.getX() + (random.nextDouble() - 0.5) * width,
                    entity.getY() + random.nextDouble() * entity.getBbHeight(),
                    entity.getZ() + (random.nextDouble() - 0.5) * width,
                    (random.nextDouble() - 0.5) * 0.05, 0.02, (random.nextDouble() - 0.5) * 0.05,
                    width / SIZE));
    }
}
