/*
 * Every 20 server ticks, sends each online player the map id and center X and Z of each filled map
 * in their main inventory, one packet per stack.
 */
package org.belnedex.dsurround.server;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.belnedex.dsurround.network.MapCenterPayload;

public final class MapCenterSyncService {

    private int tickCounter;

    @SubscribeEvent
    public void onServerTick(final ServerTickEvent.Post event) {
        // Only sync every 20 server ticks
        if (++this.tickCounter < 20) {
            return;
        }
        // Pre-increment means calls 1 to 19 return early and the 20th syncs, then counting
        // restarts from zero.
        this.tickCounter = 0;

        var server = event.getServer();
        for (var player : server.getPlayerList().getPlayers()) {
            syncMaps(player);
        }
    }

    private void syncMaps(final ServerPlayer player) {
        for (var stack : player.getInventory().items) {
            if (!stack.is(Items.FILLED_MAP)) {
                continue;
            }
            var mapId = stack.get(net.minecraft.core.component.DataComponents.MAP_ID);
            if (mapId == null) {
                continue;
            }
            // Map data is looked up in the player's current level; a stack with no id or no data
            // is skipped.
            var data = player.serverLevel().getMapData(mapId);
            if (data == null) {
                continue;
            }
            // Two stacks of the same map send the same packet twice.
            PacketDistributor.sendToPlayer(player, new MapCenterPayload(mapId.id(), data.centerX, data.centerZ));
        }
    }
}
