// Stand-in for Minecraft (not its code): the data kept for some blocks; none here.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
