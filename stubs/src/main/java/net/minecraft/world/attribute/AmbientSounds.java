// Stand-in for Minecraft (not its code): a biome's ambient loop.
package net.minecraft.world.attribute;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record AmbientSounds(Optional<Holder<SoundEvent>> loop) {
    public static final AmbientSounds EMPTY = new AmbientSounds(Optional.empty());
}
