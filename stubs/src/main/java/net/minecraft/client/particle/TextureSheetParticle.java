// Stand-in for Minecraft (not its code): a 1.21.1-era particle that draws a sprite of the particle
// atlas with the render type it names.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureSheetParticle(final ClientLevel level, final double x, final double y, final double z) {
        super(level, x, y, z);
    }

    public abstract ParticleRenderType getRenderType();
}
