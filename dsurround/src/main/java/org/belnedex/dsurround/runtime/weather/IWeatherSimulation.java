package org.belnedex.dsurround.runtime.weather;

import java.util.Optional;

/**
 * Storm state read by the weather effects. Besides the simulated storm, a strength pinned through
 * setStrength caps the rain.
 */
public interface IWeatherSimulation {

    /**
     * The level of rain falling.
     *
     * @param vanillaLevel the game's own rain level, which the storm caps.
     */
    float rainLevel(float vanillaLevel);

    /**
     * The strength of the storm.
     */
    float intensity();

    /**
     * The highest {@link #intensity} this storm has reached.
     */
    float maxIntensity();

    /**
     * What the vanilla simulation would have the sky be, regardless of whether it is in charge.
     */
    float vanillaLevel();

    /**
     * The storm's intensity as one of the {@link StormIntensity} bands.
     */
    StormIntensity band();

    /**
     * Whether any weather is replacing the vanilla simulation.
     */
    boolean isSimulating();

    /**
     * Pins the storm strength until clearStrength. While pinned, it caps the rain level in place
     * of the simulated ceiling.
     */
    void setStrength(final float level);

    void clearStrength();

    /**
     * Empty while no strength is pinned.
     */
    Optional<Float> strengthSet();
}
