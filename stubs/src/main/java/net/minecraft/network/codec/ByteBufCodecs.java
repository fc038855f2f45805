// Stand-in for Minecraft (not its code): the integer codecs, over netty's buffers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Integer> INT = new StreamCodec<>() {
        @Override
        public Integer decode(final ByteBuf buffer) {
            return buffer.readInt();
        }

        @Override
        public void encode(final ByteBuf buffer, final Integer value) {
            buffer.writeInt(value);
        }
    };

    /// Seven bits a byte, low bits first, the high bit set while more follow.
    StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(final ByteBuf buffer) {
            int value = 0;
            for (int shift = 0;; shift += 7) {
                final byte b = buffer.readByte();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0 || shift >= 28)
                    return value;
            }
        }

        @Override
        public void encode(final ByteBuf buffer, final Integer value) {
            int rest = value;
            while ((rest & ~0x7F) != 0) {
                buffer.writeByte((rest & 0x7F) | 0x80);
                rest >>>= 7;
            }
            buffer.writeByte(rest);
        }
    };
}
