/*
 * Tests that the server sends the centres of filled maps in the singleplayer player's inventory to
 * the client. The client side reads them through MapCenterPayload.centerOf. Maps that are not
 * carried, that have no saved data, or that have no map id must produce nothing.
 */
package org.belnedex.dsurround.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.belnedex.dsurround.network.MapCenterPayload;

class MapCenterSyncServiceTest {

    private ServerPlayer player;

    @BeforeEach
    void boot() {
        Main.boot();
        this.player = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().getFirst();
    }

    /**
     * Registers saved data with the given centre for the id, then returns a map stack that points
     * at it. Placing the stack in the inventory is up to the caller.
     */
    private ItemStack filledMap(final int id, final int centerX, final int centerZ) {
        this.player.serverLevel().setMapData(new MapId(id), new MapItemSavedData(centerX, centerZ));
        final ItemStack map = new ItemStack(Items.FILLED_MAP);
        map.set(DataComponents.MAP_ID, new MapId(id));
        return map;
    }

    private static void tick(final int ticks) {
        for (int i = 0; i < ticks; i++)
            Main.tick();
    }

    @Test
    void mapsInTheInventoryReachTheClientWithTheirCentres() {
        this.player.getInventory().items.set(0, filledMap(101, 128, -256));
        this.player.getInventory().items.set(5, filledMap(102, -1024, 2048));
        // Twenty ticks give the server time to send and the client time to receive.
        tick(20);

        assertEquals(new MapCenterPayload(101, 128, -256), MapCenterPayload.centerOf(101).orElseThrow());
        assertEquals(new MapCenterPayload(102, -1024, 2048), MapCenterPayload.centerOf(102).orElseThrow());
    }

    @Test
    void nothingIsSentForMapsThePlayerDoesNotCarryOrThatHaveNoData() {
        // The data exists, but the map is never put in the inventory.
        filledMap(201, 64, 64);
        // Id 202 has no saved data behind it.
        final ItemStack noData = new ItemStack(Items.FILLED_MAP);
        noData.set(DataComponents.MAP_ID, new MapId(202));
        this.player.getInventory().items.set(0, noData);
        // This filled map has no MAP_ID component at all.
        this.player.getInventory().items.set(1, new ItemStack(Items.FILLED_MAP));
        tick(20);

        assertTrue(MapCenterPayload.centerOf(201).isEmpty());
        assertTrue(MapCenterPayload.centerOf(202).isEmpty());
    }
}
