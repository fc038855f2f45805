/*
 * The contract between the mod and whatever supplies season data: season flags, a display name,
 * and precipitation and temperature at a block position. VanillaSeasons answers it from biomes
 * alone.
 */
package org.belnedex.dsurround.lib.seasons;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.biome.Biome;

/// The season, and the weather that it makes at a place.
public interface ISeasonalInformation {

    boolean hasSeasons();

    Optional<Component> getCurrentSeasonTranslated();

    boolean isSummer();

    boolean isAutumn();

    boolean isWinter();

    boolean isEarly();

    boolean isLate();

    Biome.Precipitation getPrecipitationAt(BlockPos pos);

    boolean hasPrecipitationAt(BlockPos pos);

    float getTemperatureAt(BlockPos pos);
}
