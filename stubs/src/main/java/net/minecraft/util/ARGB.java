// Stand-in for Minecraft (not its code): packed colour arithmetic.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int colorFromFloat(final float alpha, final float red, final float green, final float blue) {
        return channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    public static float alphaFloat(final int color) {
        return (color >>> 24) / 255F;
    }

    public static float redFloat(final int color) {
        return (color >> 16 & 0xFF) / 255F;
    }

    public static float greenFloat(final int color) {
        return (color >> 8 & 0xFF) / 255F;
    }

    public static float blueFloat(final int color) {
        return (color & 0xFF) / 255F;
    }

    /// Swaps the red and blue channels.
    public static int toABGR(final int argb) {
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
    }

    private static int channel(final float value) {
        return Mth.floor(Mth.clamp(value, 0F, 1F) * 255F);
    }
}
