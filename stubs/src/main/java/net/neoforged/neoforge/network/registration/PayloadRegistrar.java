// Stand-in for NeoForge (not its code): registers payload types with their codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /// The registered payloads sent to the client, by type id.
    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    public static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_CLIENT = new HashMap<>();

    private final String version;

    public PayloadRegistrar(final String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(final CustomPacketPayload.Type<T> type,
            final StreamCodec<? super ByteBuf, T> codec, final IPayloadHandler<T> handler) {
        // A repeated type overwrites here; NeoForge throws on a duplicate.
        TO_CLIENT.put(type, new Registration<>(codec, handler));
        return this;
    }

    @Override
    public String toString() {
        return "PayloadRegistrar " + this.version;
    }
}
