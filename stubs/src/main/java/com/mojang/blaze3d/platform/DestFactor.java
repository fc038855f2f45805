// Stand-in for Minecraft's blaze3d (not its code): blend destination factors.
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, SRC_COLOR
}
