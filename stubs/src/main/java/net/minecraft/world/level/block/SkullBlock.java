// Stand-in for Minecraft (not its code): a skull on the floor, turned by one of sixteen rotations.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class SkullBlock {
    public static final Property<Integer> ROTATION = new Property<>("rotation");
}
