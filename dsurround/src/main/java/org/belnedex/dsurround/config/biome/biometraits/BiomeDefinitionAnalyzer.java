package org.belnedex.dsurround.config.biome.biometraits;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.belnedex.dsurround.config.BiomeTrait;

/**
 * Reads what a biome generates: an aquatic biome is water, one with many trees a forest
 * (unless its kind is already known), and one with almost none sparse.
 */
public final class BiomeDefinitionAnalyzer implements IBiomeTraitAnalyzer {

    static final float FOREST_TREES = 4f;
    static final float DENSE_TREES = 10f;
    static final float SPARSE_TREES = 1f;

    @Override
    public String name() {
        return "BiomeDefinitionAnalyzer";
    }

    @Override
    public void analyze(@NotNull final BiomeEvidence biome, @NotNull final Set<BiomeTrait> resultCollection) {
        final var definition = biome.definition();
        // With no definition, this analyzer adds nothing.
        if (definition.isEmpty())
            return;
        if (definition.get().aquatic())
            resultCollection.add(BiomeTrait.WATER);

        final float trees = definition.get().trees();
        // NaN means the trees could not be read, so WATER is the only trait this analyzer may add.
        if (Float.isNaN(trees))
            return;
        // FOREST is added only when no KIND trait is yet set. Since WATER is a KIND trait, an
        // aquatic biome never becomes a forest.
        if (trees >= FOREST_TREES && Collections.disjoint(resultCollection, TraitGroup.KIND.members()))
            resultCollection.add(BiomeTrait.FOREST);
        // DENSE_VEGETATION can be set without FOREST when the kind is already known. From 1 up to
        // under 10 trees, neither density trait is set.
        if (trees >= DENSE_TREES)
            resultCollection.add(BiomeTrait.DENSE_VEGETATION);
        else if (trees < SPARSE_TREES && !resultCollection.contains(BiomeTrait.WATER))
            resultCollection.add(BiomeTrait.SPARSE_VEGETATION);
    }
}
