// Stand-in for Minecraft (not its code): the client's end of the connection, handling what the server sends.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.world.entity.Entity;

public class ClientPacketListener {
    private final Minecraft minecraft;
    /// The commands sent to the server, which the integrated server would run.
    public final List<String> sentCommands = new ArrayList<>();

    public ClientPacketListener(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleDamageEvent(final ClientboundDamageEventPacket packet) {
        final Entity entity = this.minecraft.level.getEntity(packet.entityId());
        if (entity == null)
            return;
    }

    public void sendCommand(final String command) {
        this.sentCommands.add(command);
    }
}
