// Stand-in for Minecraft's blaze3d (not its code): an image in memory, pixel by pixel.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(final int width, final int height, final boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /// Decodes a PNG.
    public static NativeImage read(final InputStream in) throws IOException {
        final BufferedImage decoded = ImageIO.read(in);
        if (decoded == null)
            throw new IOException("Not an image");
        final NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++)
                image.setPixelRGBA(x, y, swapRedBlue(decoded.getRGB(x, y)));
        return image;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * No bounds check: an x past the width lands in the next row, where Minecraft's NativeImage
     * throws.
     */
    public void setPixelRGBA(final int x, final int y, final int abgr) {
        this.pixels[y * this.width + x] = abgr;
    }

    public int getPixelRGBA(final int x, final int y) {
        return this.pixels[y * this.width + x];
    }

    /// The pixel as ARGB.
    public int getPixel(final int x, final int y) {
        return swapRedBlue(getPixelRGBA(x, y));
    }

    private static int swapRedBlue(final int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF;
    }

    public void setPixelABGR(final int x, final int y, final int abgr) {
        setPixelRGBA(x, y, abgr);
    }

    /**
     * Nothing is freed and pixels stay readable; Minecraft's image throws when used after closing.
     */
    @Override
    public void close() {
    }
}
