// Stand-in for Minecraft (not its code): the client's chunks; a light change would mark the section for redrawing.
package net.minecraft.client.multiplayer;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    @Override
    public void onLightUpdate(final LightLayer layer, final SectionPos pos) {
    }
}
