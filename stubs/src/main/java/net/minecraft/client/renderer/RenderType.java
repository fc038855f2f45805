// Stand-in for Minecraft (not its code): a named way of drawing vertices.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;

    protected RenderType(final String name) {
        this.name = name;
    }

    public static RenderType textPolygonOffset(final ResourceLocation texture) {
        return new RenderType("text_polygon_offset " + texture);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
