// Stand-in for Minecraft (not its code): keeps the particles it was given and ticks them.
package net.minecraft.client.particle;

public class ParticleEngine {
}
