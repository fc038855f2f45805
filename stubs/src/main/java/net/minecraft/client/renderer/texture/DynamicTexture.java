// Stand-in for Minecraft (not its code): a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(final NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(final Supplier<String> label, final NativeImage pixels) {
        this(pixels);
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    public void upload() {
    }
}
