// Stand-in for Minecraft (not its code): vanilla's smoke, rising slowly with the speed it was given.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class SmokeParticle extends Particle {
    public SmokeParticle(final ClientLevel level, final double x, final double y, final double z, final double xd, final double yd, final double zd) {
        super(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.friction = 0.96F;
        this.gravity = -0.1F;
    }
}
