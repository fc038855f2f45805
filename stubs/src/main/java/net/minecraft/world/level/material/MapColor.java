// Stand-in for Minecraft (not its code): the colour a block shows on a map.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(8368696);
    public static final MapColor SAND = new MapColor(16247203);
    public static final MapColor SNOW = new MapColor(16777215);
    public static final MapColor STONE = new MapColor(7368816);
    public static final MapColor WATER = new MapColor(4210943);
    public static final MapColor WOOD = new MapColor(9402184);
    public static final MapColor PLANT = new MapColor(31744);
    public static final MapColor DIRT = new MapColor(9923917);
    public static final MapColor COLOR_ORANGE = new MapColor(14188339);

    public final int col;

    private MapColor(final int col) {
        this.col = col;
    }
}
