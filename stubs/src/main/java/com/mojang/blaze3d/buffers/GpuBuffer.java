// Stand-in for Minecraft's blaze3d (not its code): a GPU buffer of a size; it holds nothing.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final int usage;
    private final long size;
    private boolean closed;

    public GpuBuffer(final int usage, final long size) {
        this.usage = usage;
        this.size = size;
    }

    public int usage() {
        return this.usage;
    }

    public long size() {
        return this.size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, this.size);
    }

    public GpuBufferSlice slice(final long offset, final long length) {
        if (offset < 0 || length < 0 || offset + length > this.size)
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside a buffer of " + this.size);
        return new GpuBufferSlice(this, offset, length);
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        // Closing only sets the flag. There is no GPU memory here to release, whereas Minecraft's
        // device-created buffers free theirs when closed.
        this.closed = true;
    }
}
