// Stand-in for Minecraft's blaze3d (not its code): blend source factors.
package com.mojang.blaze3d.platform;

public enum SourceFactor {
    ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_COLOR
}
