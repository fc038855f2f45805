// Stand-in for Minecraft (not its code): the clouds option.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
