// Stand-in for Minecraft's blaze3d (not its code): records GPU commands; there is no GPU to run them.
// It keeps the render passes of the current frame.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class CommandEncoder {
    private final List<RenderPass> passes = new ArrayList<>();

    public RenderPass createRenderPass(final Supplier<String> label, final GpuTextureView color, final OptionalInt clearColor) {
        return createRenderPass(label, color, clearColor, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(final Supplier<String> label, final GpuTextureView color, final OptionalInt clearColor,
            final GpuTextureView depth, final OptionalDouble clearDepth) {
        final RenderPass pass = new RenderPass(label.get());
        this.passes.add(pass);
        return pass;
    }

    /// The passes created since the frame began.
    public List<RenderPass> passes() {
        return this.passes;
    }

    public void copyTextureToTexture(final GpuTexture source, final GpuTexture destination, final int mipLevel, final int destX,
            final int destY, final int sourceX, final int sourceY, final int width, final int height) {
        // Nothing is copied or written here or in writeToBuffer; each only throws on a format
        // mismatch, a destination overrun or an oversize write.
        if (source.getFormat() != destination.getFormat() || destX + width > destination.getWidth(mipLevel) || destY + height > destination.getHeight(mipLevel))
            throw new IllegalArgumentException("Copying " + width + "x" + height + " " + source.getFormat() + " into " + destination.getFormat());
    }

    public void writeToBuffer(final GpuBufferSlice slice, final ByteBuffer data) {
        if (data.remaining() > slice.length())
            throw new IllegalArgumentException("Writing " + data.remaining() + " bytes into a slice of " + slice.length());
    }

    public void clearColorTexture(final GpuTexture texture, final int color) {
    }
}
