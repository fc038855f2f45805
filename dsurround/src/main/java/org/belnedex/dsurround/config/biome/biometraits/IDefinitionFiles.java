package org.belnedex.dsurround.config.biome.biometraits;

import com.google.gson.JsonElement;

import java.util.Optional;

/**
 * Reads a world generation file, {@code data/<namespace>/worldgen/<folder>/<path>.json}.
 */
@FunctionalInterface
public interface IDefinitionFiles {

    /**
     * For example, namespace minecraft, folder biome and path plains read
     * data/minecraft/worldgen/biome/plains.json.
     */
    Optional<JsonElement> read(String namespace, String folder, String path);
}
