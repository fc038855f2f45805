// Stand-in for Minecraft's blaze3d (not its code): an off-screen framebuffer.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(final int width, final int height, final boolean useDepth, final boolean clearError) {
        super(useDepth);
        resize(width, height, clearError);
    }

    public TextureTarget(final String label, final int width, final int height, final boolean useDepth) {
        super(useDepth);
        resize(width, height);
    }
}
