// Stand-in for Minecraft's blaze3d (not its code): the memory a buffer builder writes into.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    /**
     * This allocates nothing, unlike Minecraft.
     */
    public ByteBufferBuilder(final int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return this.capacity;
    }

    @Override
    public void close() {
    }
}
