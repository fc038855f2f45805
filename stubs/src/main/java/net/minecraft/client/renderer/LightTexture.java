// Stand-in for Minecraft (not its code): the light map; packed light values.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
