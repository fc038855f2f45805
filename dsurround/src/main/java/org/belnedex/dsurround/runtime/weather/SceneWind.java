package org.belnedex.dsurround.runtime.weather;

/**
 * The wind as things in the scene read it: the published {@link Wind}, varied by its gusts along the wind's direction
 * from the camera.
 */
public final class SceneWind {

    /**
     * The share of the wind that pushes a fully exposed element.
     */
    public static final float CARRIED_SHARE = 0.5f;

    /**
     * How large a step toward the wind's push {@link #drift} takes each call.
     */
    static final float CATCH_RATE = 0.07f;

    private static Wind wind;

    /**
     * The camera's horizontal position at the last update, where the gust field is anchored.
     */
    private static double originX, originZ;

    private SceneWind() {

    }

    /**
     * Publishes the current wind. The origin is the camera's own horizontal position.
     */
    static void update(final Wind current, final double cameraX, final double cameraZ) {
        wind = current;
        originX = cameraX;
        originZ = cameraZ;
    }

    /**
     * Forgets the wind; {@link #x} and {@link #z} read zero until the next update.
     */
    static void clear() {
        // The origin is left as it was. It is only read while a wind is set.
        wind = null;
    }

    /**
     * The wind's x component at a position, scaled by the gust there; zero with no wind.
     */
    public static float x(final double x, final double z) {
        // The wind is read once, so the null check and the use see the same value even if clear
        // runs in between.
        final var current = wind;
        return current == null ? 0.0f : current.x() * gustAt(current, x, z);
    }

    public static float z(final double x, final double z) {
        final var current = wind;
        return current == null ? 0.0f : current.z() * gustAt(current, x, z);
    }

    private static float gustAt(final Wind current, final double x, final double z) {
        // This is the offset from the camera projected onto the wind direction. With direction (1,
        // 0), a point 10 blocks east of the camera gives 10, and one 10 blocks north gives 0.
        final var along = (float) ((x - originX) * current.directionX() + (z - originZ) * current.directionZ());
        return current.gustFactor(along, 0.0f);
    }

    /**
     * The push the wind gives an element.
     *
     * @param wind     on the scale {@link #x} speaks
     * @param exposure [0, 1] how exposed the position is, as {@link Shelter} has it
     * @param friction [0, 1] how much of the push the element does not take
     */
    public static float push(final float wind, final float exposure, final float friction) {
        // For example, wind 2, exposure 1 and friction 0 give 1.0. Friction 0.5 halves that to
        // 0.5, and exposure 0 gives 0.
        return wind * CARRIED_SHARE * exposure * (1.0f - friction);
    }

    /**
     * Moves {@code current} a step toward the push the wind gives an element without friction.
     *
     * @param current  the element's current wind
     * @param wind     the wind here, as {@link #x}/{@link #z} say
     * @param exposure [0, 1] how exposed the position is
     */
    public static float drift(final float current, final float wind, final float exposure) {
        // Each call closes 7% of the gap. Starting at 0 toward a push of 1, one call gives 0.07,
        // and ten calls give about 0.52.
        return current + (push(wind, exposure, 0.0f) - current) * CATCH_RATE;
    }
}
