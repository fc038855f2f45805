// Stand-in for Minecraft (not its code): what a particle is made from.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
