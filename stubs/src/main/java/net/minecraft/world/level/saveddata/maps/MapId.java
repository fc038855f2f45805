// Stand-in for Minecraft (not its code): the id of a filled map.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
