package org.belnedex.dsurround.config.biome.biometraits;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.belnedex.dsurround.config.BiomeTrait;

/**
 * Reads a biome's climate: no precipitation is dry, a high temperature hot, a low one cold
 * (and snowy where it falls), a high downfall wet.
 */
public final class BiomeClimateAnalyzer implements IBiomeTraitAnalyzer {

    /**
     * HOT and WET are reached at their thresholds, but COLD lies strictly below 0.15. A
     * temperature of exactly 0.15 is not cold.
     */
    static final float HOT = 1.5f;
    static final float COLD = 0.15f;
    static final float WET = 0.85f;

    @Override
    public String name() {
        return "BiomeClimateAnalyzer";
    }

    @Override
    public void analyze(@NotNull final BiomeEvidence biome, @NotNull final Set<BiomeTrait> resultCollection) {
        if (!biome.hasPrecipitation())
            resultCollection.add(BiomeTrait.DRY);
        if (biome.temperature() >= HOT)
            resultCollection.add(BiomeTrait.HOT);
        // A frozen biome is COLD whatever its temperature. It is SNOWY only with precipitation, so
        // a cold biome without precipitation is DRY and COLD, never SNOWY.
        if (biome.temperature() < COLD || biome.frozen()) {
            resultCollection.add(BiomeTrait.COLD);
            if (biome.hasPrecipitation())
                resultCollection.add(BiomeTrait.SNOWY);
        }
        if (biome.downfall() >= WET)
            resultCollection.add(BiomeTrait.WET);
    }
}
