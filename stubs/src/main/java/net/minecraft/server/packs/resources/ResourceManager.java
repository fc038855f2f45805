// Stand-in for Minecraft (not its code): the game's resources.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}
