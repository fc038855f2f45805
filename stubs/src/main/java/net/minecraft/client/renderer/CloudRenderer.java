// Stand-in for Minecraft (not its code): vanilla's clouds; it draws nothing and counts the frames it was asked to draw them in.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

public class CloudRenderer {
    private int frames;

    public void render(final Matrix4f modelView, final Matrix4f projection, final float partialTick, final double camX, final double camY, final double camZ) {
        this.frames++;
    }

    public int frames() {
        return this.frames;
    }
}
