// Stand-in for Minecraft (not its code): what the world border renderer draws from.
package net.minecraft.client.renderer.state;

public class WorldBorderRenderState {
}
