package org.belnedex.dsurround.config.biome;

import net.minecraft.util.Mth;

import org.belnedex.dsurround.config.BiomeTrait;
import org.belnedex.dsurround.config.biome.biometraits.BiomeTraits;

/// What the mod knows of a biome: its traits, its downfall and the ground fog it raises.
public final class BiomeInfo {

    private final BiomeTraits traits;
    private final float downfall;
    private final GroundFog groundFog;

    public BiomeInfo(final BiomeTraits traits, final float downfall) {
        this.traits = traits;
        this.downfall = downfall;
        // The fog is worked out once, here. Later changes to the inputs do not reach it.
        this.groundFog = new GroundFog(groundFogIntensity(traits, downfall));
    }

    public BiomeTraits getTraits() {
        return this.traits;
    }

    public float getDownfall() {
        return this.downfall;
    }

    public GroundFog getGroundFog() {
        return this.groundFog;
    }

    /// None where the land is dry, hot or not of this world; full in a swamp; elsewhere the
    /// biome's downfall.
    static float groundFogIntensity(final BiomeTraits traits, final float downfall) {
        // The dry traits are checked first, so a biome that is both SWAMP and HOT gets no fog.
        for (final BiomeTrait dry : new BiomeTrait[] { BiomeTrait.DRY, BiomeTrait.HOT, BiomeTrait.DESERT, BiomeTrait.BADLANDS,
                BiomeTrait.WASTELAND, BiomeTrait.NETHER, BiomeTrait.END })
            if (traits.contains(dry))
                return 0F;
        // Downfall is clamped. A downfall of 1.2 gives 1, and one of -0.1 gives 0.
        return traits.contains(BiomeTrait.SWAMP) ? 1F : Mth.clamp(downfall, 0F, 1F);
    }

    /// How thick the ground fog of the biome is, 0 to 1.
    public static final class GroundFog {
        private final float intensity;

        GroundFog(final float intensity) {
            this.intensity = intensity;
        }

        public float getIntensity() {
            return this.intensity;
        }
    }
}
