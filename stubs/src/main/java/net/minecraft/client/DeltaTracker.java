// Stand-in for Minecraft (not its code): how far the frame is between two ticks.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(final boolean ignoreFrozen) {
        return this.partialTick;
    }

    public float getGameTimeDeltaTicks() {
        return 1F;
    }

    public void setPartialTick(final float partialTick) {
        this.partialTick = partialTick;
    }
}
