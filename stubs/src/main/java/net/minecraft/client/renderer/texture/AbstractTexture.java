// Stand-in for Minecraft (not its code): a texture with an id.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;

public abstract class AbstractTexture implements AutoCloseable {
    private final int id = TextureUtil.generateTextureId();

    public int getId() {
        return this.id;
    }

    public void setFilter(final boolean blur, final boolean mipmap) {
    }

    @Override
    public void close() {
    }
}
