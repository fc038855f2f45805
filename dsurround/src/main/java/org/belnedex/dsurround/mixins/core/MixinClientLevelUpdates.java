/*
 * Raises the mod's block update event for each block that the client world reports as changed, and
 * its chunk load event for each chunk the client world loads. Both hooks run at the head and never
 * cancel, so vanilla's handling continues after the listeners.
 */
package org.belnedex.dsurround.mixins.core;

import it.unimi.dsi.fastutil.longs.LongLists;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.belnedex.dsurround.eventing.IBlockUpdates;
import org.belnedex.dsurround.eventing.IChunkLoad;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Passes the client world's block changes and chunk loads on to the mod.
@Mixin(ClientLevel.class)
public class MixinClientLevelUpdates {

    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void dsurround$blockUpdated(final BlockPos pos, final BlockState oldState, final BlockState newState, final int flags, final CallbackInfo ci) {
        // The event takes a list of packed positions, so a single change is wrapped as a
        // one-element list of pos.asLong().
        IBlockUpdates.EVENT.raise().onBlockUpdates(LongLists.singleton(pos.asLong()));
    }

    @Inject(method = "onChunkLoaded", at = @At("HEAD"))
    private void dsurround$chunkLoaded(final ChunkPos chunkPos, final CallbackInfo ci) {
        // At runtime the mixin instance is the ClientLevel itself, hence the cast through Object
        // to pass the level along with the chunk position.
        IChunkLoad.EVENT.raise().onChunkLoad((ClientLevel) (Object) this, chunkPos);
    }
}
