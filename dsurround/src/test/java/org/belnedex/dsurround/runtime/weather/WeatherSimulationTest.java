/*
 * Tests the storm simulation resolved from the dependency container. It checks that each day's
 * ceiling falls within the configured percentages, that rain stays between that ceiling and the
 * ceiling lowered by the variation, that a set strength pins the rain, and that rain passes
 * through unchanged when the simulation is off. It also tests the static functions stormMaximum
 * and surge directly. Each test boots with full rain, and restore() turns the simulation back on.
 */
package org.belnedex.dsurround.runtime.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.di.ContainerManager;

class WeatherSimulationTest {

    private IWeatherSimulation simulation;

    @BeforeEach
    void boot() {
        Main.boot();
        this.simulation = ContainerManager.resolve(IWeatherSimulation.class);
        // Full rain gives the simulation something to cap.
        Minecraft.getInstance().level.setRainLevel(1F);
    }

    @AfterEach
    void restore() {
        Client.Config.weatherOptions.enableStormSimulation = true;
    }

    private static String stormLine() {
        final CollectDiagnosticsEvent event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        return event.getSectionText(CollectDiagnosticsEvent.Section.Systems).stream()
                .filter(l -> l.startsWith("Storm:")).findFirst().orElseThrow();
    }

    @Test
    void rainIsCappedByTheDaysStormPinnedByAStrengthAndPassedThroughWhenDisabled() {
        final var options = Client.Config.weatherOptions;
        for (int day = 0; day < 5; day++) {
            // Rebooting for each day keeps one day's state out of the next. Setting the time to
            // day * 24000 + 1000 lands 1000 ticks into that day.
            Main.boot();
            Minecraft.getInstance().level.setRainLevel(1F);
            Minecraft.getInstance().level.setDayTime(day * 24000L + 1000);
            for (int i = 0; i < 40; i++)
                Main.tick();

            final float ceiling = this.simulation.maxIntensity();
            // The options are percentages. For example, bounds of 30 and 60 allow a ceiling from
            // 0.30 to 0.60.
            assertTrue(ceiling >= options.minStormIntensity / 100F && ceiling <= options.maxStormIntensity / 100F, "day " + day + ": " + ceiling);
            assertTrue(this.simulation.rainLevel(1F) <= ceiling);
            // The lowest allowed rain is the ceiling × (1 − variation/100). For example, a ceiling
            // of 0.5 with variation 40 gives 0.3. The 1e-6 allows for float rounding.
            assertTrue(this.simulation.rainLevel(1F) >= ceiling * (1F - options.stormVariation / 100F) - 1e-6F);
            // The diagnostics line opens with the storm's current band.
            assertTrue(stormLine().startsWith("Storm: " + this.simulation.band() + " "), stormLine());
        }

        // After one tick, a set strength replaces both the rain level and the intensity with
        // exactly 0.8.
        this.simulation.setStrength(0.8F);
        Main.tick();
        assertEquals(0.8F, this.simulation.rainLevel(1F));
        assertEquals(0.8F, this.simulation.intensity());
        assertTrue(stormLine().contains("(set to 0.80)"), stormLine());

        this.simulation.clearStrength();
        Main.tick();
        assertTrue(this.simulation.rainLevel(1F) <= this.simulation.maxIntensity());
        assertTrue(this.simulation.strengthSet().isEmpty());

        options.enableStormSimulation = false;
        Minecraft.getInstance().level.setRainLevel(0.7F);
        Main.tick();
        // While the simulation is disabled, rainLevel returns its argument unchanged: 0.7 in, 0.7
        // out.
        assertEquals(0.7F, this.simulation.rainLevel(0.7F));
        assertTrue(stormLine().startsWith("Storm: simulation disabled"), stormLine());
    }

    @Test
    void theDaysCeilingIsAPureDrawWithinTheConfiguredBounds() {
        for (long day = 0; day < 200; day++) {
            // Two calls with the same day and bounds return the same value, so the draw depends
            // only on its arguments.
            final float max = WeatherSimulation.stormMaximum(day, 30, 60);
            assertTrue(max >= 0.3F && max <= 0.6F, "day " + day + ": " + max);
            assertEquals(max, WeatherSimulation.stormMaximum(day, 30, 60));
        }
        // A minimum above the maximum pins the ceiling at the minimum; nothing drops under the floor.
        assertEquals(0.7F, WeatherSimulation.stormMaximum(3, 70, 40));
        // Bounds of 0 and 0 are lifted to MIN_STORM_LEVEL.
        assertEquals(WeatherSimulation.MIN_STORM_LEVEL, WeatherSimulation.stormMaximum(3, 0, 0));
    }

    @Test
    void theSurgeStaysWithinTheVariationAndMovesSmoothly() {
        // Samples every 7th tick over ten surge periods. With variation 40, each surge must lie in
        // [0.6, 1], and neighbouring ticks may differ by less than 0.01.
        for (long t = 0; t < 10 * WeatherSimulation.SURGE_TICKS; t += 7) {
            final float surge = WeatherSimulation.surge(t, 40);
            assertTrue(surge >= 0.6F && surge <= 1F, t + ": " + surge);
            assertTrue(Math.abs(WeatherSimulation.surge(t + 1, 40) - surge) < 0.01F);
        }
        // A variation of 0 leaves no surge, so the result is exactly 1.
        assertEquals(1F, WeatherSimulation.surge(1234, 0));
    }

    @Test
    void whenTheRainStopsTheStormEnds() {
        Main.tick();
        assertTrue(this.simulation.intensity() > 0F);

        // Once the rain drops to 0, a single tick zeroes both intensity and ceiling, and the
        // diagnostics report "none".
        Minecraft.getInstance().level.setRainLevel(0F);
        Main.tick();
        assertEquals(0F, this.simulation.intensity());
        assertEquals(0F, this.simulation.maxIntensity());
        assertTrue(stormLine().startsWith("Storm: none"), stormLine());
    }
}
