// Stand-in for NeoForge (not its code): where a payload arrived; work is run on the receiving thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    default CompletableFuture<Void> enqueueWork(final Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
