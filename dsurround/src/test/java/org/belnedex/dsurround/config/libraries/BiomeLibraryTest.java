/*
 * Checks the biome library's trait guessing, the tag library and the dimension service on a booted
 * game. traits builds a biome from climate settings and environment attributes, registers it under
 * an id in the client level, and reads back the traits the library gives it. The cases show traits
 * coming from climate, from background music and from per-id definitions. The dimension service is
 * checked to switch its sky features off in the Nether.
 */
package org.belnedex.dsurround.config.libraries;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.attribute.BackgroundMusic;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;

import org.belnedex.dsurround.config.BiomeTrait;
import org.belnedex.dsurround.config.biome.biometraits.BiomeTraits;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.tags.BlockEffectTags;
import org.belnedex.dsurround.tags.ItemEffectTags;

class BiomeLibraryTest {

    private ClientLevel level;
    private IBiomeLibrary library;

    /**
     * Each test boots anew and takes the level and the library from that boot.
     */
    @BeforeEach
    void boot() {
        Main.boot();
        this.level = Minecraft.getInstance().level;
        this.library = ContainerManager.resolve(IBiomeLibrary.class);
    }

    /**
     * The biome is registered under its id before getBiomeInfo is asked. Biomes with the same
     * climate and attributes but different ids come back with different traits, as woods and shore
     * show below.
     */
    private BiomeTraits traits(final String id, final boolean precipitation, final float temperature, final float downfall,
            final EnvironmentAttributeMap attributes) {
        final Biome biome = new Biome(new Biome.ClimateSettings(precipitation, temperature, Biome.TemperatureModifier.NONE, downfall),
                BiomeSpecialEffects.PLAIN, attributes);
        this.level.registerBiome(ResourceLocation.parse(id), biome);
        return this.library.getBiomeInfo(biome).getTraits();
    }

    /**
     * Builds an attribute map holding only background music for the vanilla track music.<track>,
     * so 'overworld.desert' becomes minecraft:music.overworld.desert.
     */
    private static EnvironmentAttributeMap music(final String track) {
        final var sound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("music." + track));
        return EnvironmentAttributeMap.EMPTY.with(EnvironmentAttributes.BACKGROUND_MUSIC, new BackgroundMusic(Optional.of(new Music(Holder.direct(sound)))));
    }

    @Test
    void biomesGetTheTraitsTheirEvidenceShows() {
        // A hot climate (2.0) with no precipitation and no downfall, plus the desert track, must
        // give DESERT, SANDY and DRY together.
        final BiomeTraits desert = traits("minecraft:desert", false, 2.0F, 0F, music("overworld.desert"));
        assertTrue(desert.contains(BiomeTrait.DESERT) && desert.contains(BiomeTrait.SANDY) && desert.contains(BiomeTrait.DRY), desert.toString());

        // Temperature 0 with precipitation gives SNOWY and COLD without any music.
        final BiomeTraits snowy = traits("minecraft:snowy_plains", true, 0F, 0.5F, EnvironmentAttributeMap.EMPTY);
        assertTrue(snowy.contains(BiomeTrait.SNOWY) && snowy.contains(BiomeTrait.COLD), snowy.toString());

        // A mild climate, no music and an id with no definition give no traits at all, which the
        // empty-list string shows.
        assertTrue(traits("minecraft:meadow_like", true, 0.8F, 0.5F, EnvironmentAttributeMap.EMPTY).toString().equals("[]"));

        final ITagLibrary tags = ContainerManager.resolve(ITagLibrary.class);
        // The tag library is checked against the mod's own tags: a glass pane is a window, stone
        // is not, and the clock is one of the CLOCKS.
        assertTrue(tags.is(BlockEffectTags.WINDOWS, Blocks.GLASS_PANE.defaultBlockState()));
        assertFalse(tags.is(BlockEffectTags.WINDOWS, Blocks.STONE.defaultBlockState()));
        assertTrue(tags.is(ItemEffectTags.CLOCKS, new ItemStack(Items.CLOCK)));
    }

    @Test
    void aDefinitionFileAddsTreesAndWater() {
        // woods and shore share the same climate and empty attributes; only the id differs, so the
        // differing traits come from the definition for each id.
        final BiomeTraits woods = traits("worldgentest:woods", true, 0.7F, 0.8F, EnvironmentAttributeMap.EMPTY);
        assertTrue(woods.contains(BiomeTrait.FOREST), woods.toString());
        assertFalse(woods.contains(BiomeTrait.DENSE_VEGETATION), woods.toString());

        final BiomeTraits shore = traits("worldgentest:shore", true, 0.7F, 0.8F, EnvironmentAttributeMap.EMPTY);
        assertTrue(shore.contains(BiomeTrait.WATER) && !shore.contains(BiomeTrait.FOREST), shore.toString());

        // Music names the kind first; the trees then add no second kind.
        final BiomeTraits swampWoods = traits("worldgentest:woods_swamp", true, 0.7F, 0.9F, music("overworld.swamp"));
        assertTrue(swampWoods.contains(BiomeTrait.SWAMP) && swampWoods.contains(BiomeTrait.WET), swampWoods.toString());
    }

    @Test
    void theDimensionServiceTellsOpenSkiesFromClosedOnes() {
        final IDimensionInformation dimension = ContainerManager.resolve(IDimensionInformation.class);
        // The level starts in an open-sky dimension: wind, particle weather and dynamic clouds are
        // on and compasses do not wobble.
        assertTrue(dimension.simulateWind() && dimension.particleWeather() && dimension.dynamicClouds());
        assertFalse(dimension.getCompassWobble());

        // Switching the same level to the Nether dimension type turns the sky features off and
        // makes compasses wobble.
        this.level.setDimensionType(DimensionType.NETHER);
        assertFalse(dimension.simulateWind() || dimension.particleWeather() || dimension.groundFog());
        assertTrue(dimension.getCompassWobble());
    }
}
