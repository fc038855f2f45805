// Stand-in for Minecraft's blaze3d (not its code): the GPU device; its buffers and textures hold nothing.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.resources.Identifier;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() {
        return this.encoder;
    }

    public GpuBuffer createBuffer(final Supplier<String> label, final int usage, final long size) {
        return new GpuBuffer(usage, size);
    }

    /**
     * Only the count of remaining bytes is used and none are copied in; Minecraft's device fills
     * the new buffer with them.
     */
    public GpuBuffer createBuffer(final Supplier<String> label, final int usage, final ByteBuffer data) {
        return new GpuBuffer(usage, data.remaining());
    }

    /**
     * Usage, depth and mips are ignored; only format, width and height are passed on.
     */
    public GpuTexture createTexture(final Supplier<String> label, final int usage, final TextureFormat format, final int width,
            final int height, final int depth, final int mips) {
        return new GpuTexture(format, width, height);
    }

    public GpuTextureView createTextureView(final GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    /// Compiles a pipeline's shaders: here, reads their sources (`assets/<ns>/shaders/<path>.vsh` and `.fsh`).
    public CompiledRenderPipeline precompilePipeline(final RenderPipeline pipeline) {
        return new CompiledRenderPipeline(exists(pipeline.getVertexShader(), ".vsh") && exists(pipeline.getFragmentShader(), ".fsh"));
    }

    private static boolean exists(final Identifier shader, final String extension) {
        return GpuDevice.class.getClassLoader().getResource("assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + extension) != null;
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
