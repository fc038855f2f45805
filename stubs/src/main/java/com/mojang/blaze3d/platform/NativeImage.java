// Stand-in for Minecraft's blaze3d (not its code): an image in memory, pixel by pixel.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(final int width, final int height, final boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setPixelRGBA(final int x, final int y, final int abgr) {
        this.pixels[y * this.width + x] = abgr;
    }

    public int getPixelRGBA(final int x, final int y) {
        return this.pixels[y * this.width + x];
    }

    public void setPixelABGR(final int x, final int y, final int abgr) {
        setPixelRGBA(x, y, abgr);
    }

    @Override
    public void close() {
    }
}
