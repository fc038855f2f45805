// Stand-in for Minecraft's blaze3d (not its code): counts the vertices it is given.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(final VertexFormat.Mode mode, final VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public BufferBuilder(final ByteBufferBuilder buffer, final VertexFormat.Mode mode, final VertexFormat format) {
        this(mode, format);
    }

    @Override
    public VertexConsumer addVertex(final float x, final float y, final float z) {
        this.vertices++;
        return this;
    }

    /// The mesh, or null when nothing was added.
    public @Nullable MeshData build() {
        if (this.vertices == 0)
            return null;
        final int indices = this.mode == VertexFormat.Mode.QUADS ? this.vertices / 4 * 6 : this.vertices;
        return new MeshData(new MeshData.DrawState(this.format, this.vertices, indices, this.mode));
    }

    public MeshData buildOrThrow() {
        final MeshData mesh = build();
        if (mesh == null)
            throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
