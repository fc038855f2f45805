// Stand-in for Minecraft (not its code): the player at this client.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(final ClientLevel level) {
        super(level);
    }

    /// A message for this player, shown in the chat.
    public void sendSystemMessage(final Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }
}
