/*
 * Hands out one BiomeInfo per Biome, built on the first lookup and kept until the client
 * disconnects. To build it, the biome's key is looked up in the current world's registry, and
 * evidence is gathered from the biome and any worldgen JSON file for that key. Traits are then
 * derived from that evidence. BiomeDefinitions loads files through readDefinition, which searches
 * each namespace's mod roots, found once and then reused.
 */
package org.belnedex.dsurround.config.libraries;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

import org.belnedex.dsurround.config.biome.BiomeInfo;
import org.belnedex.dsurround.config.biome.biometraits.BiomeDefinitions;
import org.belnedex.dsurround.config.biome.biometraits.BiomeEvidence;
import org.belnedex.dsurround.config.biome.biometraits.BiomeTraits;
import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.Library;
import org.belnedex.dsurround.lib.resources.ModRoots;

/// Builds each biome's [BiomeInfo] once per world from its evidence: the biome as the
/// world registers it and, where a mod holds it, its world generation file.
public final class BiomeLibrary implements IBiomeLibrary {

    /**
     * Key used when no world is loaded or the registry has no key for the biome; such evidence
     * gets no definition.
     */
    private static final Identifier UNREGISTERED = Identifier.fromNamespaceAndPath("dsurround", "unregistered");

    /**
     * Emptied by the disconnect listener, so the next world's biomes are analysed afresh.
     */
    private final Map<Biome, BiomeInfo> infos = new ConcurrentHashMap<>();
    /**
     * Nothing clears this, so roots found for a namespace outlive disconnects.
     */
    private final Map<String, List<Path>> roots = new ConcurrentHashMap<>();
    private final BiomeDefinitions definitions = new BiomeDefinitions(this::readDefinition);

    public BiomeLibrary() {
        IClientDisconnect.EVENT.register(c -> this.infos.clear());
    }

    @Override
    public BiomeInfo getBiomeInfo(final Biome biome) {
        // analyze runs at most once per biome until the cache is cleared.
        return this.infos.computeIfAbsent(biome, this::analyze);
    }

    private BiomeInfo analyze(final Biome biome) {
        final Identifier id = GameUtils.getWorld()
                .map(level -> level.registryAccess().lookupOrThrow(Registries.BIOME).getKey(biome))
                .orElse(null);
        final BiomeEvidence evidence = id == null
                ? BiomeEvidence.of(UNREGISTERED, biome, Optional.empty())
                : BiomeEvidence.of(id, biome, this.definitions.read(id));
        return new BiomeInfo(BiomeTraits.of(evidence), evidence.downfall());
    }

    private Optional<JsonElement> readDefinition(final String namespace, final String folder, final String path) {
        // For example, namespace minecraft, folder biome and path plains look for
        // data/minecraft/worldgen/biome/plains.json.
        final var file = ModRoots.find(this.roots.computeIfAbsent(namespace, ModRoots::forNamespace),
                "data/" + namespace + "/worldgen/" + folder + "/" + path + ".json");
        if (file.isEmpty())
            return Optional.empty();
        try (Reader reader = Files.newBufferedReader(file.get())) {
            return Optional.of(JsonParser.parseReader(reader));
        } catch (final IOException | JsonParseException e) {
            // An unreadable or malformed file is logged and then treated like a missing one.
            Library.LOGGER.warn("Unable to read %s: %s", file.get(), e.getMessage());
            return Optional.empty();
        }
    }
}
