// Stand-in for Minecraft's blaze3d (not its code): the GPU device; its buffers and textures hold nothing.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() {
        return this.encoder;
    }

    public GpuBuffer createBuffer(final Supplier<String> label, final int usage, final long size) {
        return new GpuBuffer(usage, size);
    }

    public GpuBuffer createBuffer(final Supplier<String> label, final int usage, final ByteBuffer data) {
        return new GpuBuffer(usage, data.remaining());
    }

    public GpuTexture createTexture(final Supplier<String> label, final int usage, final TextureFormat format, final int width,
            final int height, final int depth, final int mips) {
        return new GpuTexture(format, width, height);
    }

    public GpuTextureView createTextureView(final GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public String getRenderer() {
        return "Stand-in renderer";
    }

    public String getVendor() {
        return "dsurround";
    }

    public String getVersion() {
        return "0";
    }

    public String getBackendName() {
        return "none";
    }
}
