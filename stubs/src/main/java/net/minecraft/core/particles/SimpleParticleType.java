// Stand-in for Minecraft (not its code): a particle type with no further options.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
}
