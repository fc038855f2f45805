// Stand-in for Minecraft (not its code): the server's world, with its filled maps' data.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class ServerLevel extends Level {
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();

    public MapItemSavedData getMapData(final MapId id) {
        return this.maps.get(id);
    }

    public void setMapData(final MapId id, final MapItemSavedData data) {
        this.maps.put(id, data);
    }
}
