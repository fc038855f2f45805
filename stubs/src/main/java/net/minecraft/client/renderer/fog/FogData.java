// Stand-in for Minecraft (not its code): how near the frame's fog starts and where it ends, set by the fog
// environment and the render distance.
package net.minecraft.client.renderer.fog;

/**
 * Vanilla also keeps sky and cloud ends.
 */
public class FogData {
    public float environmentalStart;
    public float renderDistanceStart;
    public float environmentalEnd;
    public float renderDistanceEnd;
}
