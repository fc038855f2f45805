// Stand-in for Minecraft (not its code): the client's world.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private DimensionSpecialEffects effects = DimensionSpecialEffects.OVERWORLD;
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public DimensionSpecialEffects effects() {
        return this.effects;
    }

    public void setEffects(final DimensionSpecialEffects effects) {
        this.effects = effects;
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return this.chunkSource;
    }

    /// Would tell the level renderer to redraw the block's section.
    @Override
    public void sendBlockUpdated(final BlockPos pos, final BlockState oldState, final BlockState newState, final int flags) {
    }

    /// A chunk came in from the server.
    public void onChunkLoaded(final ChunkPos chunkPos) {
    }
}
