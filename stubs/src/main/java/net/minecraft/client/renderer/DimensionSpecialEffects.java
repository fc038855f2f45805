// Stand-in for Minecraft (not its code): how a dimension's sky looks.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    public static final DimensionSpecialEffects OVERWORLD = new DimensionSpecialEffects(192F, SkyType.NORMAL);
    public static final DimensionSpecialEffects NETHER = new DimensionSpecialEffects(Float.NaN, SkyType.NONE);
    public static final DimensionSpecialEffects END = new DimensionSpecialEffects(Float.NaN, SkyType.END);

    private final float cloudHeight;
    private final SkyType skyType;

    public DimensionSpecialEffects(final float cloudHeight, final SkyType skyType) {
        this.cloudHeight = cloudHeight;
        this.skyType = skyType;
    }

    public float getCloudHeight() {
        return this.cloudHeight;
    }

    public SkyType skyType() {
        return this.skyType;
    }

    public enum SkyType {
        NONE, NORMAL, END
    }
}
