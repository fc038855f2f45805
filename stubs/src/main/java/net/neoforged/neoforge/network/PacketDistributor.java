// Stand-in for NeoForge (not its code): sends payloads from the integrated server to this client through their codec.
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * The player argument is ignored: unlike NeoForge, which sends over that player's connection,
     * each payload is encoded, decoded and handled at once, with the local client player as
     * context.
     */
    public static void sendToPlayer(final ServerPlayer player, final CustomPacketPayload payload, final CustomPacketPayload... payloads) {
        deliver(payload);
        for (final CustomPacketPayload other : payloads)
            deliver(other);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(final T payload) {
        final var registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.TO_CLIENT.get(payload.type());
        if (registration == null)
            throw new IllegalStateException("Payload not registered: " + payload.type().id());
        final ByteBuf buffer = Unpooled.buffer();
        registration.codec().encode(buffer, payload);
        registration.handler().handle(registration.codec().decode(buffer), () -> Minecraft.getInstance().player);
    }
}
