package org.belnedex.dsurround.effects.groundfog;

/**
 * The world queries the ground-fog field needs.
 */
public interface IGroundFogSource {

    /** The ground height of the column. */
    int groundHeight(int x, int z);

    /** The fog density at the given position. */
    float density(int x, int topY, int z);

    /** The packed block and sky light at the given position. */
    int light(int x, int y, int z);
}
