// Stand-in for Minecraft (not its code): the item data kinds dsurround reads.
package net.minecraft.core.component;

import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>();

    private DataComponents() {
    }
}
