// Stand-in for Minecraft (not its code): what kind of world a dimension is.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean natural) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, true);
    public static final DimensionType NETHER = new DimensionType(false, true, false);
    public static final DimensionType END = new DimensionType(false, false, false);
}
