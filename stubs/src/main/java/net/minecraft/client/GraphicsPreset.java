// Stand-in for Minecraft (not its code): the graphics preset of the 1.21.11-era options.
package net.minecraft.client;

import java.util.Locale;

public enum GraphicsPreset {
    FAST, FANCY, FABULOUS;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
