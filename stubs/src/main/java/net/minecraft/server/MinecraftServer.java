// Stand-in for Minecraft (not its code): the integrated server, ticking its level and firing NeoForge's tick events.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel level = new ServerLevel();

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public ServerLevel overworld() {
        return this.level;
    }

    /**
     * Ticks only this level; Minecraft ticks every dimension.
     */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        this.level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
