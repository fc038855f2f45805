package org.belnedex.dsurround.processing.fog;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.belnedex.dsurround.Configuration;

/**
 * A fog range calculator that leaves the game's fog as it is. The others extend it and change the fog's range.
 */
public class VanillaFogRangeCalculator {

    protected final Configuration.FogOptions fogOptions;
    private final String name;

    public VanillaFogRangeCalculator(final String name, final Configuration.FogOptions fogOptions) {
        this.name = name;
        this.fogOptions = fogOptions;
    }

    public String getName() {
        return this.name;
    }

    public boolean enabled() {
        return true;
    }

    /**
     * The frame's fog, given the fog the game worked out, the render distance in blocks and the partial tick.
     */
    public @NotNull FogData render(final @NotNull FogData data, final float renderDistance, final float partialTick) {
        return data;
    }

    public void tick() {
    }

    public void disconnect() {
    }

    /**
     * Draws the fog in: its end comes in from the render distance (or the nearer end the game gave) by the given
     * intensity, and its start with it; neither comes nearer than {@code minStart} nor moves out.
     */
    protected @NotNull FogData thicken(final @NotNull FogData data, final float renderDistance, final float intensity,
            final float minStart) {
        // Intensity is clamped, so keep stays in [0, 1]: an intensity of 0 keeps the fog, 1 pulls
        // it all the way to minStart.
        final float keep = 1.0F - Mth.clamp(intensity, 0.0F, 1.0F);
        final float end = Math.min(data.environmentalEnd, renderDistance);
        // With the game's end at 256, a render distance of 192, intensity 0.5 and minStart 16, the
        // end comes to min(192, max(16, 96)) = 96.
        data.environmentalEnd = Math.min(end, Math.max(minStart, end * keep));
        // A start already nearer than minStart stays where it is: 10 gives min(10, max(16, 5)) =
        // 10.
        final float start = Math.min(data.environmentalStart, Math.max(minStart, data.environmentalStart * keep));
        // The start is never left beyond the end.
        data.environmentalStart = Math.min(start, data.environmentalEnd);
        return data;
    }
}
