// Stand-in for Minecraft (not its code): the terrain sections of a frame, drawn a layer group at a time; draws nothing.
package net.minecraft.client.renderer.chunk;

public class ChunkSectionsToRender {
    public void renderGroup(final ChunkSectionLayerGroup group) {
    }
}
