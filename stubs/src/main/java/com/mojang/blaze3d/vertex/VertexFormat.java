// Stand-in for Minecraft's blaze3d (not its code): a vertex layout, known by its size.
package com.mojang.blaze3d.vertex;

/**
 * A layout here has only a name and byte size, without Minecraft's element list.
 */
public class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(final String name, final int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return this.vertexSize;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public enum Mode {
        LINES(2), TRIANGLES(3), QUADS(4);

        public final int primitiveLength;

        Mode(final int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }

    public enum IndexType {
        SHORT, INT
    }
}
