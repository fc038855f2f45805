// Stand-in for Minecraft (not its code): the light map; packed light values.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;
    private final GpuTextureView textureView = new GpuTextureView(new GpuTexture(TextureFormat.RGBA8, 16, 16));

    public GpuTextureView getTextureView() {
        return this.textureView;
    }

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
