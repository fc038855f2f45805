// Stand-in for Minecraft's blaze3d (not its code): writes a std140 uniform block.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryStack;

public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(final ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
    }

    public static Std140Builder onStack(final MemoryStack stack, final int size) {
        return new Std140Builder(stack.malloc(size));
    }

    private Std140Builder align(final int alignment) {
        this.buffer.position((this.buffer.position() + alignment - 1) / alignment * alignment);
        return this;
    }

    public Std140Builder putFloat(final float value) {
        align(4).buffer.putFloat(value);
        return this;
    }

    public Std140Builder putVec2(final float x, final float y) {
        align(8).buffer.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Builder putVec4(final float x, final float y, final float z, final float w) {
        align(16).buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public ByteBuffer get() {
        return this.buffer.flip();
    }
}
