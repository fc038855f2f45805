// Stand-in for Minecraft's blaze3d (not its code): a view of a GPU texture.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(final GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return this.texture;
    }

    @Override
    public void close() {
    }
}
