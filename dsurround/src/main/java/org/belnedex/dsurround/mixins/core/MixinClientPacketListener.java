/*
 * Hooks the client's handling of server damage-event packets: after vanilla processing, it looks
 * up the damaged entity and forwards any living, still-alive target to CritWordHandler.
 */
package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.belnedex.dsurround.processing.CritWordHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class MixinClientPacketListener {

    /**
     * Catches the damage event the server sends to the client
     * and hands it to CritWordHandler if the entity is still alive.
     */
    @Inject(method = "handleDamageEvent", at = @At("TAIL"))
    private void dsurround_onDamageEvent(ClientboundDamageEventPacket pPacket, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Skips the packet while no world or player is loaded, since the lookup below needs
        // mc.level.
        if (mc.level == null || mc.player == null) return;

        // An id unknown on the client yields null, which fails the instanceof check, so nothing is
        // forwarded.
        Entity entity = mc.level.getEntity(pPacket.entityId());
        if (entity instanceof LivingEntity living && living.isAlive()) {
            // Packets without a source position pass null instead of an Optional.
            CritWordHandler.onClientDamage(living, pPacket.sourcePosition().orElse(null));
        }
    }
}
