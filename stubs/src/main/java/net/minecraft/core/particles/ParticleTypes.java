// Stand-in for Minecraft (not its code): the game's particle types.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType RAIN = new SimpleParticleType();
    public static final SimpleParticleType SMOKE = new SimpleParticleType();
    public static final SimpleParticleType DRIPPING_WATER = new SimpleParticleType();

    private ParticleTypes() {
    }
}
