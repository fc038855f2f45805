package org.belnedex.dsurround.config;

/// What a biome is like, as the trait analysers find it.
public enum BiomeTrait {
    // Where
    OVERWORLD,
    NETHER,
    /**
     * END, CAVE and WATER also count as a kind of land in TraitGroup.KIND.
     */
    END,
    UNDERGROUND,
    CAVE,
    WATER,
    // What kind of land
    DESERT,
    BADLANDS,
    WASTELAND,
    SWAMP,
    JUNGLE,
    FOREST,
    DARK_FOREST,
    NETHER_FOREST,
    // Climate
    HOT,
    COLD,
    SNOWY,
    DRY,
    WET,
    // Ground and growth
    SANDY,
    LUSH,
    DENSE_VEGETATION,
    SPARSE_VEGETATION,
    // Mood
    SPOOKY
}
