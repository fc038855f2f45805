// Stand-in for Minecraft (not its code): the player at this client.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(final ClientLevel level) {
        super(level);
    }
}
