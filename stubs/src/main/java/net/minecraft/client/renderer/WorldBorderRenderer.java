// Stand-in for Minecraft (not its code): draws the world border, at the end of the weather pass; draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.WorldBorderRenderState;
import net.minecraft.world.phys.Vec3;

public class WorldBorderRenderer {
    public void render(final WorldBorderRenderState state, final Vec3 cameraPos, final double minY, final double maxY) {
    }
}
