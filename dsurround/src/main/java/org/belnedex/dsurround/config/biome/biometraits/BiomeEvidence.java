package org.belnedex.dsurround.config.biome.biometraits;

import dev.architectury.hooks.level.biome.BiomeHooks;
import dev.architectury.hooks.level.biome.BiomeProperties;
import dev.architectury.hooks.level.biome.ClimateProperties;
import dev.architectury.hooks.level.biome.EffectsProperties;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.attribute.AmbientSounds;
import net.minecraft.world.attribute.BackgroundMusic;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

import org.jetbrains.annotations.Nullable;

/**
 * Preprocessed facts about a single biome.
 *
 * @param id                the biome's registry id
 * @param biome             the Biome, if available
 * @param hasPrecipitation  temperature measurements and such
 * @param temperature       temperature measurements and such
 * @param frozen            temperature measurements and such
 * @param downfall          temperature measurements and such
 * @param grassColorModifier to deduce vegetal aspects
 * @param music             the default music of the biome
 * @param ambientLoop       the ambient loop of the biome
 * @param definition        the other part of the biome files: what the biome
 *                          generates. May be empty when the biome has no file.
 */
public record BiomeEvidence(
        Identifier id,
        @Nullable Biome biome,
        boolean hasPrecipitation,
        float temperature,
        boolean frozen,
        float downfall,
        BiomeSpecialEffects.GrassColorModifier grassColorModifier,
        Optional<Identifier> music,
        Optional<Identifier> ambientLoop,
        Optional<BiomeDefinition> definition
) {
    /**
     * The biome must not be null here, even though the record allows null.
     */
    public static BiomeEvidence of(
            final Identifier id,
            final Biome biome,
            final Optional<BiomeDefinition> definition
    ) {
        final BiomeProperties properties = BiomeHooks.getBiomeProperties(biome);
        final ClimateProperties climate = properties.getClimateProperties();
        final EffectsProperties effects = properties.getEffectsProperties();
        final EnvironmentAttributeMap attributes = biome.getAttributes();
        // Music is empty when the attribute is absent. It can also be empty when the attribute is
        // present but has no default music.
        final var music = attributes.contains(EnvironmentAttributes.BACKGROUND_MUSIC)
                ? attributes.applyModifier(EnvironmentAttributes.BACKGROUND_MUSIC, BackgroundMusic.EMPTY).defaultMusic()
                : Optional.<Music>empty();
        final var ambient = attributes.contains(EnvironmentAttributes.AMBIENT_SOUNDS)
                ? attributes.applyModifier(EnvironmentAttributes.AMBIENT_SOUNDS, AmbientSounds.EMPTY).loop()
                : Optional.<Holder<SoundEvent>>empty();

        // frozen is true only for the FROZEN temperature modifier.
        return new BiomeEvidence(
                id,
                biome,
                climate.hasPrecipitation(),
                climate.getTemperature(),
                climate.getTemperatureModifier() == Biome.TemperatureModifier.FROZEN,
                climate.getDownfall(),
                effects.getGrassColorModifier(),
                music.map(m -> soundId(m.sound())),
                ambient.map(BiomeEvidence::soundId),
                definition
        );
    }

    /**
     * A copy without a definition, for analyzers which read the Biome alone.
     */
    public BiomeEvidence withoutDefinition() {
        // Every other component is carried over unchanged; only the definition is dropped.
        return new BiomeEvidence(id, biome, hasPrecipitation, temperature, frozen, downfall, grassColorModifier, music, ambientLoop, Optional.empty());
    }

    private static Identifier soundId(final Holder<SoundEvent> sound) {
        // The sound event's location is what the SOUNDS keys in BiomeEffectsAnalyzer are matched
        // against.
        return sound.value().location();
    }

    @Nullable
    public Biome biome() {
        return biome;
    }
}
