package org.belnedex.dsurround.processing;

import java.util.List;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.entity.player.Player;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;
import org.belnedex.dsurround.processing.fog.VanillaFogRangeCalculator;
import org.belnedex.dsurround.processing.fog.WeatherFogRangeCalculator;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;

/**
 * The fog: it ticks the fog range calculators that are on, hands them the game's fog each frame, and tints the fog,
 * the sky and the sunset toward a dust storm's dust.
 */
public class FogHandler extends AbstractClientHandler {

    private final WeatherFogRangeCalculator weather;
    private final List<VanillaFogRangeCalculator> calculators;

    /** Where the last frame's fog ended. */
    private float viewReach = Float.MAX_VALUE;

    public FogHandler(final IWeatherSimulation weatherSimulation,
            final ISeasonalInformation seasons,
            final IBiomeLibrary biomeLibrary,
            final PrecipitationHandler precipitation,
            final Configuration config,
            final IModLog logger) {
        super("Fog Handler", config, logger);
        this.weather = new WeatherFogRangeCalculator(config.fogOptions, weatherSimulation, seasons, biomeLibrary,
                config.weatherOptions, precipitation) {
        };
        // The weather calculator is kept in its own field for the tints and also sits in this
        // list, which sets the order the calculators run.
        this.calculators = List.of(this.weather);
    }

    @Override
    public void process(final Player player) {
        for (final VanillaFogRangeCalculator calculator : this.calculators)
            if (calculator.enabled())
                calculator.tick();
    }

    @Override
    public void onDisconnect() {
        // Disconnect reaches every calculator, on or off, while tick and render reach only the
        // ones that are on.
        for (final VanillaFogRangeCalculator calculator : this.calculators)
            calculator.disconnect();
    }

    /**
     * The frame's fog: the game's, as the calculators that are on change it in turn.
     */
    public FogData render(FogData data, final float renderDistance, final float partialTick) {
        // Order matters: each calculator that is on receives the data the one before it returned.
        for (final VanillaFogRangeCalculator calculator : this.calculators)
            if (calculator.enabled())
                data = calculator.render(data, renderDistance, partialTick);
        // The nearer of the two fog ends. Until the first frame runs, the reach stays at
        // Float.MAX_VALUE.
        this.viewReach = Math.min(data.environmentalEnd, data.renderDistanceEnd);
        return data;
    }

    /**
     * How far one sees through the fog: where the last frame's fog ended.
     */
    public float viewReach() {
        return this.viewReach;
    }

    /** Tints a fog or sky color (RGB) toward the dust of a dust storm. */
    public void tintFogColor(final float[] rgb, final float partialTick) {
        // When the weather calculator is off, the array is left unchanged.
        if (this.weather.enabled())
            this.weather.tintFogColor(rgb, partialTick);
    }

    /** Tints the sunrise and sunset color (RGBA) toward the dust of a dust storm, and fades it. */
    public void tintSunsetColor(final float[] rgba, final float partialTick) {
        if (this.weather.enabled())
            this.weather.tintSunsetColor(rgba, partialTick);
    }
}
