package org.belnedex.dsurround.runtime.weather;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.MapColor;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.BiomeTrait;
import org.belnedex.dsurround.config.biome.BiomeInfo;
import org.belnedex.dsurround.config.biome.biometraits.BiomeTraits;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.effects.precipitation.PrecipitationShaders;
import org.belnedex.dsurround.lib.platform.FeatureConflict;

/**
 * Works out if a biome is a sandstorm-style dust biome.
 */
public final class DustStorms {

    /** The desert's sand tint. */
    public static final int SAND_COLOR = MapColor.SAND.col;
    /**
     * The badlands' red sand tint.
     */
    public static final int RED_SAND_COLOR = MapColor.COLOR_ORANGE.col;

    /**
     * The downfall ceiling below which a wasteland counts as dusty.
     */
    static final float WASTELAND_MAX_DOWNFALL = 0.1F;

    private DustStorms() {

    }

    /**
     * Whether dust storms are on: the config wants them, nothing else owns
     * particle sky-weather, and the precipitation shaders are available.
     */
    public static boolean enabled(final Configuration.WeatherOptions options) {
        return enabled(options, FeatureConflict.PARTICLE_WEATHER.isBlocked()) && PrecipitationShaders.isAvailable();
    }

    static boolean enabled(final Configuration.WeatherOptions options, final boolean weatherModInstalled) {
        return options.enableParticlePrecipitation && options.enableDustStorms && !weatherModInstalled;
    }

    /**
     * Whether this biome can see dust in the air right now: it must be clear
     * overhead, and the biome must read as dusty - a desert or a badlands, a
     * dry sandy biome, or the right kind of wasteland.
     *
     * @param fallingNow things are falling from the air here, whatever they are;
     *        dust up from the ground cannot share the sky with rain or snow
     */
    public static boolean isDusty(final Biome.Precipitation fallingNow, final Biome biome, final IBiomeLibrary biomeLibrary) {
        if (fallingNow != Biome.Precipitation.NONE)
            return false;
        final BiomeInfo info = biomeLibrary.getBiomeInfo(biome);
        return isDusty(info.getTraits(), info.getDownfall());
    }

    /** As {@link #isDusty(Biome.Precipitation, Biome, IBiomeLibrary)}, without the biome lookup. */
    static boolean isDusty(final Biome.Precipitation fallingNow, final BiomeTraits traits, final float downfall) {
        return fallingNow == Biome.Precipitation.NONE && isDusty(traits, downfall);
    }

    /**
     * The dust tint: red for the badlands, sand for everything else.
     */
    public static int dustColor(final Biome biome, final IBiomeLibrary biomeLibrary) {
        return dustColor(biomeLibrary.getBiomeInfo(biome).getTraits());
    }

    static int dustColor(final BiomeTraits traits) {
        return traits.contains(BiomeTrait.BADLANDS) ? RED_SAND_COLOR : SAND_COLOR;
    }

    /** Whether the biome's traits and downfall read as dusty, ignoring what is falling. */
    static boolean isDusty(final BiomeTraits traits, final float downfall) {
        return traits.contains(BiomeTrait.DESERT) || traits.contains(BiomeTrait.BADLANDS)
                || traits.contains(BiomeTrait.DRY) && traits.contains(BiomeTrait.SANDY)
                || isDustyWasteland(traits, downfall);
    }

    private static boolean isDustyWasteland(final BiomeTraits traits, final float downfall) {
        return traits.contains(BiomeTrait.WASTELAND) && downfall < WASTELAND_MAX_DOWNFALL
                && !traits.contains(BiomeTrait.NETHER) && !traits.contains(BiomeTrait.END)
                && !traits.contains(BiomeTrait.COLD) && !traits.contains(BiomeTrait.SNOWY)
                && !traits.contains(BiomeTrait.SWAMP);
    }

}
