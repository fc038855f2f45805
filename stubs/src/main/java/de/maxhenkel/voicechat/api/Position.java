// Stand-in for Simple Voice Chat's API (not its code): a point in the world.
package de.maxhenkel.voicechat.api;

public record Position(double getX, double getY, double getZ) {
}
