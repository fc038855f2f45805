package org.belnedex.dsurround.config.libraries;

/// What the effects may do in the dimension the player is in.
public interface IDimensionInformation {

    boolean simulateWind();

    boolean particleWeather();

    boolean getCompassWobble();

    boolean dynamicClouds();

    boolean groundFog();

    int seaLevel();

    /**
     * May be NaN, meaning the dimension has no clouds.
     */
    float getCloudHeight();
}
