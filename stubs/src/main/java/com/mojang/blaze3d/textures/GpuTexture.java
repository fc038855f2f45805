// Stand-in for Minecraft's blaze3d (not its code): a GPU texture of a size; it holds nothing.
package com.mojang.blaze3d.textures;

/**
 * A texture of a size only; close does nothing here, unlike Minecraft, where it frees the texture.
 */
public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final TextureFormat format;
    private final int width;
    private final int height;

    public GpuTexture(final TextureFormat format, final int width, final int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public TextureFormat getFormat() {
        return this.format;
    }

    public int getWidth(final int mip) {
        return this.width >> mip;
    }

    public int getHeight(final int mip) {
        return this.height >> mip;
    }

    @Override
    public void close() {
    }
}
