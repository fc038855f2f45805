/*
 * Maps a biome's background music and ambient loop sound ids to traits through the fixed SOUNDS
 * table, then adds traits from its grass color modifier: swamp coloring adds SWAMP, and dark
 * forest coloring adds FOREST, DARK_FOREST, SPOOKY and DENSE_VEGETATION. analyze changes nothing
 * when the set passed in already holds any member of the KIND trait group. It only adds to that
 * set and never removes from it.
 */
package org.belnedex.dsurround.config.biome.biometraits;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

import org.jetbrains.annotations.NotNull;
import org.belnedex.dsurround.config.BiomeTrait;

import static org.belnedex.dsurround.config.BiomeTrait.*;

/**
 * Reads the music, ambient loop and grass color modifier of a biome to detect traits.
 * Biomes which already have a kind trait are skipped.
 */
public final class BiomeEffectsAnalyzer implements IBiomeTraitAnalyzer {

    /**
     * Keys are full sound event ids, so a biome whose music is minecraft:music.overworld.desert
     * gets OVERWORLD, DESERT, SANDY and SPARSE_VEGETATION. A sound missing from the table makes
     * SOUNDS::get return null, which Optional.map turns into empty, so no traits are added.
     * Map.ofEntries throws at class initialization if two entries share a key.
     */
    static final Map<Identifier, Set<BiomeTrait>> SOUNDS = Map.ofEntries(
        // Music tracks
        music("overworld.badlands",
                OVERWORLD, BADLANDS, WASTELAND, SANDY, SPARSE_VEGETATION),
        music("overworld.bamboo_jungle", OVERWORLD, JUNGLE, FOREST, DENSE_VEGETATION),
        music("overworld.cherry_grove", OVERWORLD),
        music("overworld.deep_dark", OVERWORLD, UNDERGROUND, CAVE, SPOOKY),
        music("overworld.desert", OVERWORLD, DESERT, SANDY, SPARSE_VEGETATION),
        music("overworld.dripstone_caves", OVERWORLD, UNDERGROUND, CAVE),
        music("overworld.flower_forest", OVERWORLD),
        music("overworld.forest", OVERWORLD),
        music("overworld.frozen_peaks", OVERWORLD),
        music("overworld.grove", OVERWORLD),
        music("overworld.jagged_peaks", OVERWORLD),
        music("overworld.jungle", OVERWORLD, JUNGLE, FOREST, DENSE_VEGETATION),
        music("overworld.lush_caves", OVERWORLD, UNDERGROUND, CAVE, LUSH, DENSE_VEGETATION),
        music("overworld.meadow", OVERWORLD),
        music("overworld.old_growth_taiga", OVERWORLD),
        music("overworld.snowy_slopes", OVERWORLD),
        music("overworld.sparse_jungle", OVERWORLD, JUNGLE, FOREST, SPARSE_VEGETATION),
        music("overworld.stony_peaks", OVERWORLD),
        music("overworld.swamp", OVERWORLD, SWAMP, DENSE_VEGETATION),
        music("nether.basalt_deltas", WASTELAND),
        music("nether.crimson_forest", NETHER_FOREST),
        music("nether.nether_wastes", WASTELAND),
        music("nether.soul_sand_valley", WASTELAND, SPOOKY),
        music("nether.warped_forest", NETHER_FOREST),
        music("end", END),
        // Ambient loops
        loop("basalt_deltas", WASTELAND),
        loop("crimson_forest", NETHER_FOREST),
        loop("nether_wastes", WASTELAND),
        loop("soul_sand_valley", WASTELAND, SPOOKY),
        loop("warped_forest", NETHER_FOREST)
    );

    public BiomeEffectsAnalyzer() {
    }

    @Override
    public String name() {
        return "BiomeEffectsAnalyzer";
    }

    @Override
    public void analyze(@NotNull final BiomeEvidence biome, @NotNull final Set<BiomeTrait> resultCollection) {
        // Overlap with any KIND member means the biome's kind is already decided, so the grass
        // color checks below are skipped as well.
        if (!Collections.disjoint(resultCollection, TraitGroup.KIND.members()))
            return;

        // Music and loop both apply, and their trait sets are merged into the result, so a trait
        // named by both is held only once.
        biome.music().map(SOUNDS::get).ifPresent(resultCollection::addAll);
        biome.ambientLoop().map(SOUNDS::get).ifPresent(resultCollection::addAll);

        if (biome.grassColorModifier() == BiomeSpecialEffects.GrassColorModifier.SWAMP) {
            resultCollection.add(BiomeTrait.SWAMP);
        } else if (biome.grassColorModifier() == BiomeSpecialEffects.GrassColorModifier.DARK_FOREST) {
            Collections.addAll(resultCollection, BiomeTrait.FOREST, BiomeTrait.DARK_FOREST, BiomeTrait.SPOOKY, BiomeTrait.DENSE_VEGETATION);
        }
    }

    /**
     * For example, music("end") gives the key minecraft:music.end.
     */
    private static Map.Entry<Identifier, Set<BiomeTrait>> music(final String name, final BiomeTrait... traits) {
        return Map.entry(Identifier.withDefaultNamespace("music." + name), traits(traits));
    }

    /**
     * For example, loop("basalt_deltas") gives the key minecraft:ambient.basalt_deltas.loop.
     */
    private static Map.Entry<Identifier, Set<BiomeTrait>> loop(final String name, final BiomeTrait... traits) {
        return Map.entry(Identifier.withDefaultNamespace("ambient." + name + ".loop"), traits(traits));
    }

    /**
     * Each table entry gets its own EnumSet. analyze copies its elements into the result with
     * addAll, so the table's sets are never changed.
     */
    private static Set<BiomeTrait> traits(final BiomeTrait... traits) {
        final var result = EnumSet.noneOf(BiomeTrait.class);
        Collections.addAll(result, traits);
        return result;
    }

}
