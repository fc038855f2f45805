package org.belnedex.dsurround.config.biome.biometraits;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.belnedex.dsurround.config.BiomeTrait;

import static org.belnedex.dsurround.config.BiomeTrait.*;

/**
 * Traits that answer the same question about a biome.
 */
public enum TraitGroup {
    /** What kind of land the biome is; one analyzer settling it is enough. */
    KIND(DESERT, BADLANDS, WASTELAND, SWAMP, JUNGLE, FOREST, DARK_FOREST, NETHER_FOREST, END, CAVE, WATER),
    /**
     * Groups may overlap with nothing: each trait above belongs to at most one group.
     */
    CLIMATE(HOT, COLD, SNOWY, DRY, WET);

    private final Set<BiomeTrait> members;

    /**
     * The members are copied into an EnumSet and wrapped, so callers cannot change a group.
     */
    TraitGroup(final BiomeTrait... members) {
        final var set = EnumSet.noneOf(BiomeTrait.class);
        Collections.addAll(set, members);
        this.members = Collections.unmodifiableSet(set);
    }

    public Set<BiomeTrait> members() {
        return this.members;
    }
}
