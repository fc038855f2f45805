/*
 * Tests VanillaFogRangeCalculator.thicken on FogData with preset environmental start and end,
 * passing 192 as the render distance and 2 as the nearest allowed distance. The three cases trace
 * how intensity pulls the fog in and show the fog is never pushed farther out.
 */
package org.belnedex.dsurround.processing.fog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.minecraft.client.renderer.fog.FogData;

import org.belnedex.dsurround.Configuration;

class VanillaFogRangeCalculatorTest {

    private final VanillaFogRangeCalculator calculator = new VanillaFogRangeCalculator("Test", new Configuration.FogOptions());

    private FogData thicken(final float start, final float end, final float intensity) {
        final FogData data = new FogData();
        data.environmentalStart = start;
        data.environmentalEnd = end;
        return this.calculator.thicken(data, 192F, intensity, 2F);
    }

    @Test
    void thickeningDrawsTheFogInFromTheRenderDistanceNoNearerThanTheLeastStartAndNeverOut() {
        // At half intensity the end comes in to 192 × 0.5 = 96 and the start to 100 × 0.5 = 50.
        final FogData half = thicken(100F, 300F, 0.5F);
        assertEquals(50F, half.environmentalStart);
        assertEquals(96F, half.environmentalEnd);

        // At full intensity both ends come in to the floor of 2.
        final FogData full = thicken(100F, 300F, 1F);
        assertEquals(2F, full.environmentalStart);
        assertEquals(2F, full.environmentalEnd);

        // Fog already nearer than the thickened values (0 to 1) is left as it was.
        final FogData blind = thicken(0F, 1F, 0.5F);
        assertEquals(0F, blind.environmentalStart);
        assertEquals(1F, blind.environmentalEnd);
    }
}
