// Stand-in for Minecraft (not its code): plays nothing, keeps the sounds it was given.
package net.minecraft.client.sounds;

public class SoundManager {
}
