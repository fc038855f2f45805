// Stand-in for Minecraft (not its code): the game's resources, read from the class path.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
