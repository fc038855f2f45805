// Stand-in for Minecraft (not its code): a biome's climate, looks and attributes, as the launcher or a test sets them.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributeMap;

public final class Biome {
    private final ClimateSettings climateSettings;
    private final BiomeSpecialEffects specialEffects;
    private final EnvironmentAttributeMap attributes;

    public Biome(final ClimateSettings climateSettings, final BiomeSpecialEffects specialEffects, final EnvironmentAttributeMap attributes) {
        this.climateSettings = climateSettings;
        this.specialEffects = specialEffects;
        this.attributes = attributes;
    }

    public ClimateSettings climateSettings() {
        return this.climateSettings;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return this.specialEffects;
    }

    public EnvironmentAttributeMap getAttributes() {
        return this.attributes;
    }

    public boolean hasPrecipitation() {
        return this.climateSettings.hasPrecipitation();
    }

    public float getBaseTemperature() {
        return this.climateSettings.temperature();
    }

    /// The temperature, falling with height more than 17 blocks above the sea.
    public float getTemperature(final BlockPos pos, final int seaLevel) {
        final float base = getBaseTemperature();
        final int snowLine = seaLevel + 17;
        // This stub ignores the temperature modifier (FROZEN changes nothing) and the noise the
        // game adds above the line: base 0.2 at y 120 with sea level 63 gives 0.2 − 40 × 0.05 / 40
        // = 0.15.
        return pos.getY() > snowLine ? base - (pos.getY() - snowLine) * 0.05F / 40F : base;
    }

    public boolean coldEnoughToSnow(final BlockPos pos, final int seaLevel) {
        return getTemperature(pos, seaLevel) < 0.15F;
    }

    /// The 1.21.1 form, over that game's fixed sea level.
    public Precipitation getPrecipitationAt(final BlockPos pos) {
        return getPrecipitationAt(pos, 63);
    }

    public Precipitation getPrecipitationAt(final BlockPos pos, final int seaLevel) {
        if (!hasPrecipitation())
            return Precipitation.NONE;
        return coldEnoughToSnow(pos, seaLevel) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, TemperatureModifier temperatureModifier, float downfall) {
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }

    public enum TemperatureModifier {
        NONE, FROZEN
    }
}
