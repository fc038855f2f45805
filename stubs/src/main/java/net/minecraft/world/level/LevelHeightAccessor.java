// Stand-in for Minecraft (not its code): the vertical extent of a world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMinY() {
        return getMinBuildHeight();
    }

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default boolean isOutsideBuildHeight(final int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    default boolean isOutsideBuildHeight(final BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }
}
