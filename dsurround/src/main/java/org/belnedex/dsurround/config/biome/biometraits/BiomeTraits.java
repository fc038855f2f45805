package org.belnedex.dsurround.config.biome.biometraits;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.belnedex.dsurround.config.BiomeTrait;

/// A biome's traits, found by running the analysers over what is known of it: its
/// climate, then its music and looks, then its definition file.
public final class BiomeTraits {

    /**
     * Order matters. BiomeDefinitionAnalyzer looks for the kind traits the earlier analyzers set,
     * so it must stay last.
     */
    private static final List<IBiomeTraitAnalyzer> ANALYZERS = List.of(
            new BiomeClimateAnalyzer(),
            new BiomeEffectsAnalyzer(),
            new BiomeDefinitionAnalyzer());

    private final Set<BiomeTrait> traits;

    private BiomeTraits(final Set<BiomeTrait> traits) {
        // Only this view of the set is kept, so the traits cannot change once found.
        this.traits = Collections.unmodifiableSet(traits);
    }

    public static BiomeTraits of(final BiomeEvidence evidence) {
        // An EnumSet keeps declaration order, so toString lists the traits in BiomeTrait's order.
        final Set<BiomeTrait> traits = EnumSet.noneOf(BiomeTrait.class);
        for (final IBiomeTraitAnalyzer analyzer : ANALYZERS)
            analyzer.analyze(evidence, traits);
        return new BiomeTraits(traits);
    }

    public boolean contains(final BiomeTrait trait) {
        return this.traits.contains(trait);
    }

    @Override
    public String toString() {
        return this.traits.toString();
    }
}
