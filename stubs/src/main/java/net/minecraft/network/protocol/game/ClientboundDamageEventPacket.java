// Stand-in for Minecraft (not its code): the server's word that an entity took damage.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

public record ClientboundDamageEventPacket(int entityId, Optional<Vec3> sourcePosition) {
}
