// Stand-in for Minecraft (not its code): the debug screen (F3), open or not; it draws nothing.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() {
        return this.shown;
    }

    public void toggleOverlay() {
        this.shown = !this.shown;
    }
}
