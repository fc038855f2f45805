// Stand-in for Minecraft (not its code): a skull hung on a wall, facing away from it.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;

public class WallSkullBlock {
    public static final Property<Direction> FACING = new Property<>("facing");
}
