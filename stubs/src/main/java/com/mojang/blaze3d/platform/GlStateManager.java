// Stand-in for Minecraft's blaze3d (not its code): the blend factors.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private static final int GL_FRAMEBUFFER_BINDING = 0x8CA6;
    private static int boundFramebuffer;

    private GlStateManager() {
    }

    public static void _glBindFramebuffer(final int target, final int framebuffer) {
        boundFramebuffer = framebuffer;
    }

    /// The bound framebuffer; other state queries answer 0.
    public static int _getInteger(final int name) {
        return name == GL_FRAMEBUFFER_BINDING ? boundFramebuffer : 0;
    }

    public enum SourceFactor {
        ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA
    }

    public enum DestFactor {
        ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA
    }
}
