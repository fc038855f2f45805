// Stand-in for Minecraft (not its code): the particles setting.
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
