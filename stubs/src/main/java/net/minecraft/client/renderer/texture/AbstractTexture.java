// Stand-in for Minecraft (not its code): a texture with an id.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public abstract class AbstractTexture implements AutoCloseable {
    private final int id = TextureUtil.generateTextureId();
    protected GpuTexture texture = new GpuTexture(TextureFormat.RGBA8, 1, 1);
    protected GpuTextureView textureView = new GpuTextureView(this.texture);
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

    public GpuTexture getTexture() {
        return this.texture;
    }

    public GpuTextureView getTextureView() {
        return this.textureView;
    }

    public GpuSampler getSampler() {
        return this.sampler;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Both flags are ignored here; the game's texture changes its filtering to match them.
     */
    public void setFilter(final boolean blur, final boolean mipmap) {
    }

    @Override
    public void close() {
    }
}
