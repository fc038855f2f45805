/*
 * Draws vertex data built on the CPU through a GPU vertex buffer that is kept between calls,
 * indexed by the render system's shared sequential index buffer for the topology. The public draw
 * methods take either a built MeshData, which is closed afterwards, or raw quad vertex bytes, and
 * all of them end in the private draw. That method uploads the bytes, opens a render pass on the
 * target's color and depth views with no clear values, binds the pipeline, default uniforms,
 * transforms and the caller's bindings, and issues one indexed draw. The vertex buffer grows when
 * needed and is released by close.
 */
package org.belnedex.dsurround.effects;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Draws CPU-built vertex data through a reusable vertex buffer and the render
 * system's sequential index buffer for the given topology.
 */
public final class MeshDraw implements AutoCloseable {

    /**
     * Used only in the debug labels of the render pass and the vertex buffer.
     */
    private final String name;

    /**
     * Null before the first upload and after close; otherwise its capacity only grows between
     * calls.
     */
    @Nullable
    private GpuBuffer vertexBuffer;

    public MeshDraw(final String name) {
        this.name = name;
    }

    public void draw(
        final MeshData mesh,
        final RenderPipeline pipeline,
        final RenderTarget target,
        final Consumer<RenderPass> bind) {
        // The try-with-resources closes the mesh once the draw returns or throws, so callers must
        // not reuse it.
        try (mesh) {
            this.draw(
                mesh.vertexBuffer(),
                mesh.drawState().indexCount(),
                mesh.drawState().mode(),
                pipeline,
                target,
                cameraTransforms(),
                bind);
        }
    }

    public void drawQuads(
        final ByteBuffer vertices,
        final int vertexCount,
        final RenderPipeline pipeline,
        final RenderTarget target,
        final Consumer<RenderPass> bind) {
        // A count of zero or less records nothing. Each quad of four vertices becomes two
        // triangles with six indices: 10 vertices give 10 / 4 = 2 quads, so 12 indices, and the
        // leftover two vertices are uploaded but not indexed.
        if (vertexCount > 0) {
            this.draw(
                vertices,
                vertexCount / 4 * 6,
                VertexFormat.Mode.QUADS,
                pipeline,
                target,
                cameraTransforms(),
                bind);
        }
    }

    /**
     * Same as the other drawQuads, but it uses the given transforms slice instead of the camera
     * transforms.
     */
    public void drawQuads(
        final ByteBuffer vertices,
        final int vertexCount,
        final RenderPipeline pipeline,
        final RenderTarget target,
        final GpuBufferSlice transforms,
        final Consumer<RenderPass> bind) {
        if (vertexCount > 0) {
            this.draw(vertices, vertexCount / 4 * 6, VertexFormat.Mode.QUADS, pipeline, target, transforms, bind);
        }
    }

    /**
     * The camera transform slice used when no transforms are given.
     */
    private static GpuBufferSlice cameraTransforms() {
        return Transforms.camera();
    }

    /**
     * Records one draw. {@code bind} runs after the default render-system
     * uniforms and the transforms are bound, before the vertex and index
     * buffers are set.
     */
    private void draw(
        final ByteBuffer vertices,
        final int indexCount,
        final VertexFormat.Mode topology,
        final RenderPipeline pipeline,
        final RenderTarget target,
        final GpuBufferSlice transforms,
        final Consumer<RenderPass> bind) {
        // The upload happens before the pass opens, so the buffer write is recorded ahead of the
        // draw that reads it.
        final GpuBuffer buffer = this.upload(vertices);
        final RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(topology);
        // Asks for a sequential index buffer large enough for indexCount indices in the topology's
        // index pattern.
        final GpuBuffer indexBuffer = indices.getBuffer(indexCount);
        try (final RenderPass pass = RenderSystem.getDevice()
            .createCommandEncoder()
            .createRenderPass(
                () -> "Dynamic Surroundings " + this.name,
                target.getColorTextureView(),
                OptionalInt.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            // The caller's bindings run after the shared uniforms, so anything they set on the
            // pass takes effect for this draw.
            bind.accept(pass);
            pass.setVertexBuffer(0, buffer);
            pass.setIndexBuffer(indexBuffer, indices.type());
            // Starts at base vertex 0 and first index 0, drawing a single instance.
            pass.drawIndexed(0, 0, indexCount, 1);
        }
    }

    /** Uploads this frame's emitted vertices, retaining capacity for reuse. */
    private GpuBuffer upload(final ByteBuffer vertices) {
        final GpuDevice device = RenderSystem.getDevice();
        // The buffer is reallocated only when none exists or it is smaller than the bytes to
        // upload.
        if (this.vertexBuffer == null || this.vertexBuffer.size() < vertices.remaining()) {
            long size = vertices.remaining();
            if (this.vertexBuffer != null) {
                // Grows by at least half the old size to avoid reallocating on every small
                // increase: with 1000 bytes held, a 1200-byte upload allocates max(1200, 1500) =
                // 1500, while a 2000-byte upload allocates 2000.
                size = Math.max(size, this.vertexBuffer.size() * 3L / 2L);
                this.vertexBuffer.close();
            }
            this.vertexBuffer = device.createBuffer(
                () -> "Dynamic Surroundings " + this.name + " vertices",
                GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST,
                size);
        }
        // Writes only the remaining bytes into a slice of the same length at offset 0, so a larger
        // buffer's tail is left as it was.
        device.createCommandEncoder()
            .writeToBuffer(this.vertexBuffer.slice(0, vertices.remaining()), vertices);
        return this.vertexBuffer;
    }

    @Override
    public void close() {
        // Repeated calls do nothing, and a later draw allocates a fresh buffer.
        if (this.vertexBuffer != null) {
            this.vertexBuffer.close();
            this.vertexBuffer = null;
        }
    }
}
