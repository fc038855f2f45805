package org.belnedex.dsurround.config.libraries;

import net.minecraft.world.level.biome.Biome;

import org.belnedex.dsurround.config.biome.BiomeInfo;

/// What the mod knows of each biome.
public interface IBiomeLibrary {

    /**
     * The info for the given biome, as the world in play defines it.
     */
    BiomeInfo getBiomeInfo(Biome biome);
}
