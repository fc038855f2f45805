// Stand-in for Minecraft (not its code): the categories sounds play in.
package net.minecraft.sounds;

public enum SoundSource {
    WEATHER,
    VOICE
}
