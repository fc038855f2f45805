// Stand-in for Minecraft (not its code): a named way of drawing vertices.
package net.minecraft.client.renderer;

public class RenderType {
    private final String name;

    protected RenderType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
