package org.belnedex.dsurround.effects.precipitation;

/**
 * What the precipitation field asks the world about a column, or about one block of it.
 */
public interface IColumnSource {

    /** The height a drop falling down this column lands at. */
    int groundHeight(int x, int z);

    /** The kind of precipitation at the block. */
    PrecipitationKind precipitation(int x, int y, int z);

    /** The packed light at the block. */
    int light(int x, int y, int z);

    /** The share of rain at the block that falls as snow. */
    float snowShare(int x, int y, int z);

    /** The color of the dust the block gives, or -1 when it gives none. */
    int dustColor(int x, int y, int z);

    /** The dust color of the region when no block gives one. */
    int fallbackDustColor(int x, int y, int z);

    /** Whether a drop can pass through the block: no fluid and no collision shape. */
    boolean isOpen(int x, int y, int z);
}
