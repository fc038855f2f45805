/*
 * Carries a map id and the map's X and Z centre to the client, which keeps the newest payload per
 * id in a static concurrent map that the disconnect event empties. Registration binds the type,
 * codec and handler under version "1" for the play phase toward the client. The handler defers the
 * store to the main thread through enqueueWork, and centerOf reads the map, which stays empty for
 * an id until a payload for it arrives.
 */
package org.belnedex.dsurround.network;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.eventing.IClientDisconnect;

/**
 * The centre of a filled map that a player carries, sent by the server's
 * {@link org.belnedex.dsurround.server.MapCenterSyncService}; the client keeps the latest
 * centre per map id until it leaves the world.
 */
public record MapCenterPayload(int mapId, int centerX, int centerZ) implements CustomPacketPayload {

    public static final Type<MapCenterPayload> TYPE = new Type<>(Constants.asId("map_center"));

    /**
     * The id goes on the wire as a variable-length int and the centres as fixed four-byte ints, in
     * argument order, so both sides must use the same field order.
     */
    public static final StreamCodec<ByteBuf, MapCenterPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MapCenterPayload::mapId,
            ByteBufCodecs.INT, MapCenterPayload::centerX,
            ByteBufCodecs.INT, MapCenterPayload::centerZ,
            MapCenterPayload::new);

    private static final Map<Integer, MapCenterPayload> CENTERS = new ConcurrentHashMap<>();

    static {
        IClientDisconnect.EVENT.register(client -> CENTERS.clear());
    }

    @Override
    public Type<MapCenterPayload> type() {
        return TYPE;
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, MapCenterPayload::handle);
    }

    private static void handle(final MapCenterPayload payload, final IPayloadContext context) {
        // A later payload for the same id replaces the earlier one.
        context.enqueueWork(() -> CENTERS.put(payload.mapId(), payload));
    }

    /** The latest centre received for a map. */
    public static Optional<MapCenterPayload> centerOf(final int mapId) {
        return Optional.ofNullable(CENTERS.get(mapId));
    }
}
