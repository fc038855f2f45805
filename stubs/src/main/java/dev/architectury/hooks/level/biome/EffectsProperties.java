// Stand-in for Architectury (not its code): how a biome looks.
package dev.architectury.hooks.level.biome;

import net.minecraft.world.level.biome.BiomeSpecialEffects;

public interface EffectsProperties {
    BiomeSpecialEffects.GrassColorModifier getGrassColorModifier();
}
