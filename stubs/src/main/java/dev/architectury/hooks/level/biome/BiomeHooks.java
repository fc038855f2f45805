// Stand-in for Architectury (not its code): reads a biome's properties.
package dev.architectury.hooks.level.biome;

import net.minecraft.world.level.biome.Biome;

public final class BiomeHooks {
    private BiomeHooks() {
    }

    public static BiomeProperties getBiomeProperties(final Biome biome) {
        final Biome.ClimateSettings climate = biome.climateSettings();
        return new BiomeProperties() {
            @Override
            public ClimateProperties getClimateProperties() {
                return new ClimateProperties() {
                    @Override
                    public boolean hasPrecipitation() {
                        return climate.hasPrecipitation();
                    }

                    @Override
                    public float getTemperature() {
                        return climate.temperature();
                    }

                    @Override
                    public Biome.TemperatureModifier getTemperatureModifier() {
                        return climate.temperatureModifier();
                    }

                    @Override
                    public float getDownfall() {
                        return climate.downfall();
                    }
                };
            }

            @Override
            public EffectsProperties getEffectsProperties() {
                return () -> biome.getSpecialEffects().getGrassColorModifier();
            }
        };
    }
}
