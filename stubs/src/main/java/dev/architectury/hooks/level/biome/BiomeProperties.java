// Stand-in for Architectury (not its code): a biome's properties.
package dev.architectury.hooks.level.biome;

public interface BiomeProperties {
    ClimateProperties getClimateProperties();

    EffectsProperties getEffectsProperties();
}
