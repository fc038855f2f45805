package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.processing.CritWordHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class MixinClientPacketListener {

    /**
     * Detecta el evento de daño enviado por el servidor al cliente
     * y lo pasa a CritWordHandler si la entidad sigue viva.
     */
    @Inject(method = "handleDamageEvent", at = @At("TAIL"))
    private void dsurround_onDamageEvent(ClientboundDamageEventPacket pPacket, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        int entityId = pPacket.entityId();
        Entity entity = mc.level.getEntity(entityId);
        if (entity instanceof LivingEntity living && living.isAlive()) {
            Vec3 srcPos = pPacket.sourcePosition().orElse(null);
            CritWordHandler.onClientDamage(living, srcPos);
        }
    }
}
