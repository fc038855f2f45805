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
 * Deciding whether a biome throws dust around, and what colour it is.
 */
public final class DustStorms {

    // The map colours of sand and red sand.
    public static final int SAND_COLOR = MapColor.SAND.col;
    public static final int RED_SAND_COLOR = MapColor.COLOR_ORANGE.col;

    /**
     * Wastelands with this much downfall or more raise no dust.
     */
    static final float WASTELAND_MAX_DOWNFALL = 0.1f;

    private DustStorms() {

    }

    /**
     * Dust is drawn only if the player has asked for particle precipitation and dust storms, no other weather mod
     * already does it, and the drop shader is usable.
     */
    public static boolean enabled(final Configuration.WeatherOptions options) {
        // The shader check runs only when the options allow dust and no other weather mod is
        // present, since && stops at the first false.
        return enabled(options, FeatureConflict.PARTICLE_WEATHER.isBlocked()) && PrecipitationShaders.DROPS.isUsable();
    }

    /**
     * The same rule with the platform conflict passed in, so it needs no platform or shader
     * lookup.
     */
    static boolean enabled(final Configuration.WeatherOptions options, final boolean weatherModInstalled) {
        return options.enableParticlePrecipitation && options.enableDustStorms && !weatherModInstalled;
    }

    /**
     * Dusty where the sand is, and only while nothing is falling.
     *
     * <ul>
     *   <li>A desert or a badlands.</li>
     *   <li>A biome that is both dry and sandy.</li>
     *   <li>A nearly rainless wasteland that is not nether, end, cold, snowy or swamp.</li>
     * </ul>
     *
     * @param fallingNow what precipitation is falling now
     * @param biome      the biome to check
     */
    public static boolean isDusty(final Biome.Precipitation fallingNow, final Biome biome, final IBiomeLibrary biomeLibrary) {
        // Checked before the biome lookup, so rain or snow never costs a library call.
        if (fallingNow != Biome.Precipitation.NONE)
            return false;

        final var info = biomeLibrary.getBiomeInfo(biome);
        return isDusty(info.getTraits(), info.getDownfall());
    }

    /**
     * The same decision made from traits and downfall already looked up.
     */
    static boolean isDusty(final Biome.Precipitation fallingNow, final BiomeTraits traits, final float downfall) {
        if (fallingNow != Biome.Precipitation.NONE)
            return false;
        return isDusty(traits, downfall);
    }

    /**
     * Red sand colour for badlands, sand colour otherwise.
     */
    public static int dustColor(final Biome biome, final IBiomeLibrary biomeLibrary) {
        return dustColor(biomeLibrary.getBiomeInfo(biome).getTraits());
    }

    static int dustColor(final BiomeTraits traits) {
        // Badlands wins over sand colour even when the biome is also a desert.
        return traits.contains(BiomeTrait.BADLANDS) ? RED_SAND_COLOR : SAND_COLOR;
    }

    /**
     * Order matters: a desert or badlands is dusty whatever its downfall or other traits. For
     * example, a cold badlands still counts. The nether, end, cold, snowy and swamp exclusions
     * apply only to wastelands.
     */
    static boolean isDusty(final BiomeTraits traits, final float downfall) {
        if (traits.contains(BiomeTrait.DESERT) || traits.contains(BiomeTrait.BADLANDS))
            return true;

        if (traits.contains(BiomeTrait.DRY) && traits.contains(BiomeTrait.SANDY))
            return true;

        return isDustyWasteland(traits, downfall);
    }

    /**
     * The wasteland trait alone is too broad, so only wastelands below {@link #WASTELAND_MAX_DOWNFALL} count, and none
     * that are nether, end, cold, snowy or swamp.
     */
    private static boolean isDustyWasteland(final BiomeTraits traits, final float downfall) {
        // Written as a negated less-than so that a NaN downfall also fails. A downfall of exactly
        // 0.1 is not dusty.
        if (!traits.contains(BiomeTrait.WASTELAND) || !(downfall < WASTELAND_MAX_DOWNFALL))
            return false;

        return !(traits.contains(BiomeTrait.NETHER) || traits.contains(BiomeTrait.END) || traits.contains(
                BiomeTrait.COLD) || traits.contains(BiomeTrait.SNOWY) || traits.contains(BiomeTrait.SWAMP));
    }
}
