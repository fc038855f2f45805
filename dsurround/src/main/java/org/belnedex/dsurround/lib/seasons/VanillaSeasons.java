/*
 * Answers every season question with false or empty, and reads the weather straight from the biome
 * at the position, in the level that GameUtils returns. When no world is loaded, precipitation
 * falls back to NONE and temperature to 0.8.
 */
package org.belnedex.dsurround.lib.seasons;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.biome.Biome;

import org.belnedex.dsurround.lib.GameUtils;

/// The seasons where no seasons mod runs: there are none, and the weather at a place is
/// its biome's.
public final class VanillaSeasons implements ISeasonalInformation {

    @Override
    public boolean hasSeasons() {
        return false;
    }

    @Override
    public Optional<Component> getCurrentSeasonTranslated() {
        return Optional.empty();
    }

    @Override
    public boolean isSummer() {
        return false;
    }

    @Override
    public boolean isAutumn() {
        return false;
    }

    @Override
    public boolean isWinter() {
        return false;
    }

    @Override
    public boolean isEarly() {
        return false;
    }

    @Override
    public boolean isLate() {
        return false;
    }

    @Override
    public Biome.Precipitation getPrecipitationAt(final BlockPos pos) {
        // The biome's answer depends on the position and the sea level, so one biome can give rain
        // at one height and snow at another; with no world the result is NONE.
        return GameUtils.getWorld().map(level -> level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel())).orElse(Biome.Precipitation.NONE);
    }

    @Override
    public boolean hasPrecipitationAt(final BlockPos pos) {
        // Built on getPrecipitationAt, so the two always agree, including the NONE fallback when
        // no world is loaded.
        return getPrecipitationAt(pos) != Biome.Precipitation.NONE;
    }

    @Override
    public float getTemperatureAt(final BlockPos pos) {
        // The biome adjusts its temperature for height against the sea level; 0.8 is returned only
        // when no world is loaded.
        return GameUtils.getWorld().map(level -> level.getBiome(pos).value().getTemperature(pos, level.getSeaLevel())).orElse(0.8F);
    }
}
