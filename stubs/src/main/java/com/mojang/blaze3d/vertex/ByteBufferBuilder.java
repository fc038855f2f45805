// Stand-in for Minecraft's blaze3d (not its code): the memory a buffer builder writes into; here it holds none.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(final int capacity) {
    }

    @Override
    public void close() {
    }
}
