// Stand-in for Minecraft's blaze3d (not its code): one pass of draws into a target; it draws nothing
// and keeps which pipeline each draw used.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderPass implements AutoCloseable {
    private final String label;
    private final List<Draw> draws = new ArrayList<>();
    private RenderPipeline pipeline;
    private boolean closed;

    public RenderPass(final String label) {
        this.label = label;
    }

    public String label() {
        return this.label;
    }

    public List<Draw> draws() {
        return this.draws;
    }

    public void setPipeline(final RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * Uniforms, textures and vertex and index buffers given here are dropped and never checked at
     * draw; Minecraft's pass keeps them for the draw.
     */
    public void setUniform(final String name, final GpuBuffer buffer) {
    }

    public void setUniform(final String name, final GpuBufferSlice slice) {
    }

    public void bindTexture(final String name, final GpuTextureView texture, final GpuSampler sampler) {
    }

    public void setVertexBuffer(final int slot, final GpuBuffer buffer) {
    }

    public void setIndexBuffer(final GpuBuffer buffer, final VertexFormat.IndexType type) {
    }

    public void draw(final int firstVertex, final int vertexCount) {
        check();
        this.draws.add(new Draw(this.pipeline, vertexCount));
    }

    public void drawIndexed(final int baseVertex, final int firstIndex, final int indexCount, final int instanceCount) {
        check();
        this.draws.add(new Draw(this.pipeline, indexCount));
    }

    private void check() {
        if (this.closed || this.pipeline == null)
            throw new IllegalStateException(this.closed ? "The render pass is closed" : "No pipeline was set");
    }

    @Override
    public void close() {
        this.closed = true;
    }

    public record Draw(RenderPipeline pipeline, int count) {
    }
}
