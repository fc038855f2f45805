// Stand-in for Architectury (not its code): a biome's climate.
package dev.architectury.hooks.level.biome;

import net.minecraft.world.level.biome.Biome;

public interface ClimateProperties {
    boolean hasPrecipitation();

    float getTemperature();

    Biome.TemperatureModifier getTemperatureModifier();

    float getDownfall();
}
