// Stand-in for Minecraft's blaze3d (not its code): hands out the shared buffer builder.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(final VertexFormat.Mode mode, final VertexFormat format) {
        return new BufferBuilder(mode, format);
    }

    public void clear() {
    }
}
