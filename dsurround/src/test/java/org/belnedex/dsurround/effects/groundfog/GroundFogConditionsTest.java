/*
 * Checks the separate factors that scale ground fog (time of day in ticks, wind speed and rain)
 * and that all-zero inputs give no fog at all.
 */
package org.belnedex.dsurround.effects.groundfog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GroundFogConditionsTest {

    @Test
    void theFogBurnsOffByDayAndIsThinnedByStrongWindAndBrokenUpButNotEndedByRain() {
        // A time past 24000 and a time of 18000 both give full fog, 6000 gives DAYTIME, and 2000
        // falls strictly between the two.
        assertEquals(1F, GroundFogConditions.timeOfDay(24000L + 500));
        assertEquals(GroundFogConditions.DAYTIME, GroundFogConditions.timeOfDay(6000));
        final float burning = GroundFogConditions.timeOfDay(2000);
        assertTrue(burning < 1F && burning > GroundFogConditions.DAYTIME);
        assertEquals(1F, GroundFogConditions.timeOfDay(18000));

        assertEquals(1F, GroundFogConditions.wind(GroundFogConditions.WIND_THINS_FROM));
        // At WIND_THINS_FROM the wind factor is still 1, while a speed of 500 gives WINDIEST.
        assertEquals(GroundFogConditions.WINDIEST, GroundFogConditions.wind(500F), 1e-6F);
        assertEquals(1F - GroundFogConditions.RAIN_BREAKS_UP, GroundFogConditions.rain(2F), 1e-6F);
        assertEquals(0F, GroundFogConditions.strength(0, 0F, 0F, 0F));
    }
}
