// Stand-in for Minecraft (not its code): an orthographic projection uniform for a target size, made
// anew when the size changes; the buffer holds nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

public class CachedOrthoProjectionMatrixBuffer implements AutoCloseable {
    private final String name;
    private GpuBuffer buffer;
    private float width;
    private float height;

    public CachedOrthoProjectionMatrixBuffer(final String name, final float zNear, final float zFar, final boolean invertY) {
        this.name = name;
    }

    public GpuBufferSlice getBuffer(final float width, final float height) {
        if (this.buffer == null || width != this.width || height != this.height) {
            this.close();
            this.buffer = RenderSystem.getDevice().createBuffer(() -> this.name, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 64);
            this.width = width;
            this.height = height;
        }
        return this.buffer.slice();
    }

    @Override
    public void close() {
        if (this.buffer != null)
            this.buffer.close();
    }
}
