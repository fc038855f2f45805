// Stand-in for Minecraft (not its code): a music track.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public record Music(Holder<SoundEvent> sound) {
}
