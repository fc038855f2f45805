// Stand-in for Minecraft (not its code): math helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2F;
    public static final float TWO_PI = PI * 2F;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2);

    private Mth() {
    }

    /**
     * Exact Math.sin here; the game's sin and cos read a precomputed lookup table, so results
     * differ slightly.
     */
    public static float sin(final float value) {
        return (float) Math.sin(value);
    }

    public static float cos(final float value) {
        return (float) Math.cos(value);
    }

    public static float sqrt(final float value) {
        return (float) Math.sqrt(value);
    }

    public static float invSqrt(final float value) {
        return 1F / (float) Math.sqrt(value);
    }

    public static double invSqrt(final double value) {
        return 1D / Math.sqrt(value);
    }

    public static double atan2(final double y, final double x) {
        return Math.atan2(y, x);
    }

    public static int floor(final float value) {
        return (int) Math.floor(value);
    }

    public static int floor(final double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(final float value) {
        return (int) Math.ceil(value);
    }

    public static int ceil(final double value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long clamp(final long value, final long min, final long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(final float value, final float min, final float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(final double value, final double min, final double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(final float delta, final float start, final float end) {
        return start + delta * (end - start);
    }

    public static double lerp(final double delta, final double start, final double end) {
        return start + delta * (end - start);
    }

    public static int positiveModulo(final int value, final int modulus) {
        return Math.floorMod(value, modulus);
    }

    public static float positiveModulo(final float value, final float modulus) {
        return (value % modulus + modulus) % modulus;
    }

    public static double positiveModulo(final double value, final double modulus) {
        return (value % modulus + modulus) % modulus;
    }

    public static float wrapDegrees(final float degrees) {
        float wrapped = degrees % 360F;
        if (wrapped >= 180F)
            wrapped -= 360F;
        if (wrapped < -180F)
            wrapped += 360F;
        return wrapped;
    }

    public static float rotLerp(final float delta, final float start, final float end) {
        return start + delta * wrapDegrees(end - start);
    }
}
