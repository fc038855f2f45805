// Stand-in for Minecraft's blaze3d (not its code): records GPU commands; there is no GPU to run them.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class CommandEncoder {
    public RenderPass createRenderPass(final Supplier<String> label, final GpuTextureView color, final OptionalInt clearColor) {
        return new RenderPass();
    }

    public RenderPass createRenderPass(final Supplier<String> label, final GpuTextureView color, final OptionalInt clearColor,
            final GpuTextureView depth, final OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public void writeToBuffer(final GpuBufferSlice slice, final ByteBuffer data) {
        if (data.remaining() > slice.length())
            throw new IllegalArgumentException("Writing " + data.remaining() + " bytes into a slice of " + slice.length());
    }

    public void clearColorTexture(final GpuTexture texture, final int color) {
    }
}
