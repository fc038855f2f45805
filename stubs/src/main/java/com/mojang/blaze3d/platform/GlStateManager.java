// Stand-in for Minecraft's blaze3d (not its code): the blend factors.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public enum SourceFactor {
        ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA
    }

    public enum DestFactor {
        ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA
    }
}
