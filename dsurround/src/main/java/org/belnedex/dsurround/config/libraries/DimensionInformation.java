package org.belnedex.dsurround.config.libraries;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.dimension.DimensionType;

import org.belnedex.dsurround.lib.GameUtils;

/// Answers from the dimension the player is in: weather, wind and ground fog where there is
/// an open sky, wobbling compasses where the dimension is not natural, moving clouds where
/// the sky is the usual one and has clouds.
public final class DimensionInformation implements IDimensionInformation {

    private static Optional<DimensionType> type() {
        return GameUtils.getWorld().map(ClientLevel::dimensionType);
    }

    /**
     * Needs sky light and no ceiling. False when there is no world.
     */
    private static boolean openSky() {
        return type().map(t -> t.hasSkyLight() && !t.hasCeiling()).orElse(false);
    }

    @Override
    public boolean simulateWind() {
        return openSky();
    }

    @Override
    public boolean particleWeather() {
        return openSky();
    }

    @Override
    public boolean groundFog() {
        return openSky();
    }

    @Override
    public boolean getCompassWobble() {
        // Wobble only where the dimension is not natural. False without a world.
        return type().map(t -> !t.natural()).orElse(false);
    }

    @Override
    public boolean dynamicClouds() {
        // A NaN cloud height is read as a dimension without clouds.
        return GameUtils.getWorld().map(ClientLevel::effects)
                .map(e -> e.skyType() == DimensionSpecialEffects.SkyType.NORMAL && !Float.isNaN(e.getCloudHeight()))
                .orElse(false);
    }

    @Override
    public int seaLevel() {
        // 63 when there is no world.
        return GameUtils.getWorld().map(ClientLevel::getSeaLevel).orElse(63);
    }

    @Override
    public float getCloudHeight() {
        // NaN without a world, which dynamicClouds reads as no clouds.
        return GameUtils.getWorld().map(l -> l.effects().getCloudHeight()).orElse(Float.NaN);
    }
}
