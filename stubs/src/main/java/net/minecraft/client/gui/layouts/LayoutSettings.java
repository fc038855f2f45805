// Stand-in for Minecraft (not its code): how a layout places its cells.
package net.minecraft.client.gui.layouts;

public class LayoutSettings {
    boolean centered;

    public LayoutSettings alignHorizontallyCenter() {
        this.centered = true;
        return this;
    }
}
