// Stand-in for Minecraft (not its code): the sixteen rotations of a block placed on the floor,
// counted from south toward west.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class RotationSegment {
    private RotationSegment() {
    }

    public static float convertToDegrees(final int segment) {
        return segment * 22.5F;
    }

    public static int convertToSegment(final Direction direction) {
        return direction.getAxis().isVertical() ? 0 : direction.get2DDataValue() * 4;
    }
}
