// Stand-in for Minecraft (not its code): how a biome looks.
package net.minecraft.world.level.biome;

public record BiomeSpecialEffects(GrassColorModifier getGrassColorModifier) {
    public static final BiomeSpecialEffects PLAIN = new BiomeSpecialEffects(GrassColorModifier.NONE);

    public enum GrassColorModifier {
        NONE, DARK_FOREST, SWAMP
    }
}
