// Stand-in for Minecraft (not its code): a maker of random sources by position, which a random source forks.
package net.minecraft.world.level.levelgen;

public interface PositionalRandomFactory {
}
