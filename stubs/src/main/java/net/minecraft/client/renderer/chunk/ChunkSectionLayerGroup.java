// Stand-in for Minecraft (not its code): the groups of terrain layers drawn in turn.
package net.minecraft.client.renderer.chunk;

/**
 * Vanilla also has TRIPWIRE.
 */
public enum ChunkSectionLayerGroup {
    OPAQUE, TRANSLUCENT
}
