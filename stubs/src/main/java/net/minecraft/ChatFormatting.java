// Stand-in for Minecraft (not its code): the chat's named colours.
package net.minecraft;

public enum ChatFormatting {
    GREEN(0x55FF55), AQUA(0x55FFFF);

    private final int color;

    ChatFormatting(final int color) {
        this.color = color;
    }

    public Integer getColor() {
        return this.color;
    }
}
