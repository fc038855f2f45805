// Stand-in for Minecraft's blaze3d (not its code): the vertices a buffer builder built.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    /// A mesh of blank vertices, for a builder that only counted them.
    public MeshData(final DrawState drawState) {
        this(ByteBuffer.allocate(drawState.vertexCount() * drawState.format().getVertexSize()), drawState);
    }

    public MeshData(final ByteBuffer vertexBuffer, final DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return this.vertexBuffer;
    }

    public DrawState drawState() {
        return this.drawState;
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode) {
    }
}
