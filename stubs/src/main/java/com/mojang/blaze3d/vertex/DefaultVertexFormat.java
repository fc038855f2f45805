// Stand-in for Minecraft's blaze3d (not its code): the vertex layouts dsurround draws with.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat EMPTY = new VertexFormat("empty", 0);
    public static final VertexFormat POSITION = new VertexFormat("position", 12);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);
    /// Position, uv, colour and light.
    public static final VertexFormat PARTICLE = new VertexFormat("particle", 28);

    private DefaultVertexFormat() {
    }
}
