package org.belnedex.dsurround.mixins.core;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.LightningHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public class MixinClientLevel {

    /// A lightning bolt added to the client world becomes one of the lightning handler's strikes.
    @Inject(method = "addEntity", at = @At("TAIL"), require = 0)
    private void dsurround$lightningBolt(final Entity entity, final CallbackInfo ci) {
        if (entity instanceof final LightningBolt bolt)
            ContainerManager.resolve(LightningHandler.class).onBolt(bolt);
    }
}
