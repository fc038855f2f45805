package org.belnedex.dsurround.mixins.core;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import org.belnedex.dsurround.effects.particles.FlameTongue;
import org.belnedex.dsurround.effects.particles.PointLights;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.platform.FeatureConflict;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/// A burning entity gives off a tongue of flame a tick in place of vanilla's fire; they light their
/// surroundings unless another mod lights burning mobs.
@Mixin(EntityRenderer.class)
public class MixinEntityRenderer {

    /// The width of a player-sized mob, whose flames are of scale 1.
    @Unique private static final float SIZE = 0.6F;

    /// The game time of each burning entity's last flame: its state is drawn each frame, its flames come each tick.
    @Unique private static final Map<Entity, Long> LAST_FLAME = new WeakHashMap<>();

    /**
     * require = 0: without this target vanilla's fire shows and no flame tongues spawn.
     */
    @ModifyExpressionValue(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;displayFireAnimation()Z"), require = 0)
    private boolean dsurround$vanillaFire(final boolean burning, final Entity entity, final EntityRenderState state, final float partialTick) {
        // Entities not burning, or outside a client world, keep vanilla's answer.
        if (!burning || !(entity.level() instanceof final ClientLevel level))
            return burning;
        final long now = level.getGameTime();
        // put stores this frame's game time and returns the last, so only the first frame of a
        // tick spawns a flame.
        final Long last = LAST_FLAME.put(entity, now);
        // Later frames of the same tick still hide vanilla's fire.
        if (last != null && last == now)
            return false;
        final RandomSource random = level.random;
        final float width = entity.getBbWidth();
        // Placed at random within the bounding box: up to half the width either way on x and z,
        // anywhere up its height; e.g. a 1.2-wide mob gets scale 2.
        GameUtils.getParticleManager().add(FlameTongue.create(level,
                entity.getX() + (random.nextDouble() - 0.5) * width,
                entity.getY() + random.nextDouble() * entity.getBbHeight(),
                entity.getZ() + (random.nextDouble() - 0.5) * width,
                0, 0, 0, width / SIZE,
                !FeatureConflict.BURNING_MOB_LIGHT.isBlocked() && PointLights.flameLightsOn()));
        return false;
    }
}
