// Stand-in for Minecraft (not its code): a marker drawn on a map.
package net.minecraft.world.level.saveddata.maps;

public record MapDecoration(byte x, byte y, byte rot) {
}
