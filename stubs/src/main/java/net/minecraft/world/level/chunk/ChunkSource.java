// Stand-in for Minecraft (not its code): a world's chunks, told by the light engine where light changed.
package net.minecraft.world.level.chunk;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

public class ChunkSource {
    public void onLightUpdate(final LightLayer layer, final SectionPos pos) {
    }
}
