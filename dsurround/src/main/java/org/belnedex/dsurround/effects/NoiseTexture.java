/*
 * Builds a square texture of size by size pixels in which each pixel is opaque with a random red
 * value from a randomizer created from the seed, while green and blue stay zero.
 */
package org.belnedex.dsurround.effects;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.random.Randomizer;

/** Seeded noise texture with random values in the red channel. */
public final class NoiseTexture {

    private NoiseTexture() {
    }

    public static DynamicTexture create(final int size, final long seed) {
        final NativeImage pixels = new NativeImage(size, size, false);
        final IRandomizer random = Randomizer.create(seed);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // In ABGR packing the low byte is red, so nextInt(0x100) gives red 0 to 255 and
                // the mask sets alpha to 255.
                pixels.setPixelABGR(x, y, 0xff000000 | random.nextInt(0x100));
            }
        }
        return new DynamicTexture(() -> "Dynamic Surroundings noise", pixels);
    }
}
