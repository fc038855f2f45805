// Stand-in for Minecraft (not its code): a biome's music.
package net.minecraft.world.attribute;

import java.util.Optional;

import net.minecraft.sounds.Music;

public record BackgroundMusic(Optional<Music> defaultMusic) {
    public static final BackgroundMusic EMPTY = new BackgroundMusic(Optional.empty());
}
