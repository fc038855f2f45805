// Stand-in for Minecraft's blaze3d (not its code): a framebuffer of a size, with texture ids and nothing in them.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

/**
 * Only the framebuffer's size and texture objects are real here: clear, setClearColor and
 * copyDepthFrom do nothing, unlike Minecraft, where they act on the GPU framebuffer.
 */
public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    public final int frameBufferId = TextureUtil.generateTextureId();
    private final int colorTextureId = TextureUtil.generateTextureId();
    private final int depthTextureId = TextureUtil.generateTextureId();

    private GpuTextureView colorView;
    private GpuTextureView depthView;

    protected RenderTarget(final boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(final int width, final int height, final boolean clearError) {
        resize(width, height);
    }

    public void resize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.colorView = new GpuTextureView(new GpuTexture(TextureFormat.RGBA8, width, height));
        this.depthView = this.useDepth ? new GpuTextureView(new GpuTexture(TextureFormat.DEPTH32, width, height)) : null;
    }

    public GpuTextureView getColorTextureView() {
        return this.colorView;
    }

    public GpuTextureView getDepthTextureView() {
        return this.depthView;
    }

    public void bindWrite(final boolean setViewport) {
        GlStateManager._glBindFramebuffer(0x8D40, this.frameBufferId);
    }

    public void clear(final boolean clearError) {
    }

    public void setClearColor(final float red, final float green, final float blue, final float alpha) {
    }

    public void copyDepthFrom(final RenderTarget other) {
    }

    public int getColorTextureId() {
        return this.colorTextureId;
    }

    public int getDepthTextureId() {
        return this.depthTextureId;
    }
}
