// Stand-in for Minecraft (not its code): a filled map's data, its centre and its markers.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapItemSavedData {
    public final int centerX;
    public final int centerZ;
    final Map<String, MapDecoration> decorations = new LinkedHashMap<>();

    public MapItemSavedData(final int centerX, final int centerZ) {
        this.centerX = centerX;
        this.centerZ = centerZ;
    }
}
