package org.belnedex.dsurround.config.biome.biometraits;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.belnedex.dsurround.config.BiomeTrait;

/**
 * Reads one kind of evidence about a biome and adds the traits it shows.
 */
public interface IBiomeTraitAnalyzer {

    String name();

    /**
     * One set goes to each analyzer in turn, so it already holds what earlier ones added.
     */
    void analyze(@NotNull BiomeEvidence biome, @NotNull Set<BiomeTrait> resultCollection);
}
