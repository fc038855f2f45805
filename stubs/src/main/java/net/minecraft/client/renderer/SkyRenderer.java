// Stand-in for Minecraft (not its code): the sky: each frame it works out the sky's colour and the glow of a
// sunrise or sunset and keeps them; it draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

public class SkyRenderer {
    /// How high the sun stands (as the sine of its height) while the horizon glows.
    private static final float GLOW_HEIGHT = 0.4F;

    private int skyColor;
    private int sunriseAndSunsetColor;

    public void extractRenderState(final ClientLevel level, final float partialTick) {
        this.skyColor = computeSkyColor(level, partialTick);
        this.sunriseAndSunsetColor = computeSunriseAndSunsetColor(level, partialTick);
    }

    /// A clear day's blue, darkened by the night and the rain.
    private int computeSkyColor(final ClientLevel level, final float partialTick) {
        // The colour ignores the biome, unlike vanilla, whose sky colour comes from the biomes
        // around the camera.
        final float day = Mth.clamp(sunHeight(level, partialTick) * 2F + 0.5F, 0F, 1F);
        final float shade = day * (1F - level.getRainLevel(partialTick) * 0.5F);
        return ARGB.colorFromFloat(1F, 0.47F * shade, 0.65F * shade, shade);
    }

    /// Orange, as strong as the sun stands near the horizon; none by day or night.
    private int computeSunriseAndSunsetColor(final ClientLevel level, final float partialTick) {
        final float glow = Math.max(0F, 1F - Math.abs(sunHeight(level, partialTick)) / GLOW_HEIGHT);
        return ARGB.colorFromFloat(glow, 1F, 0.6F, 0.2F);
    }

    private static float sunHeight(final ClientLevel level, final float partialTick) {
        return Mth.cos(level.getTimeOfDay(partialTick) * Mth.TWO_PI);
    }

    public int skyColor() {
        return this.skyColor;
    }

    public int sunriseAndSunsetColor() {
        return this.sunriseAndSunsetColor;
    }
}
