// Stand-in for Minecraft's blaze3d (not its code): the vertices a buffer builder built.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(final DrawState drawState) {
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return this.drawState;
    }

    /// The vertices' bytes (this builder keeps no values, only their size).
    public ByteBuffer vertexBuffer() {
        return ByteBuffer.allocateDirect(this.drawState.vertexCount() * this.drawState.format().getVertexSize());
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode) {
    }
}
