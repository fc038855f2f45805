// Stand-in for Minecraft's blaze3d (not its code): hands out texture ids.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public final class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private TextureUtil() {
    }

    public static int generateTextureId() {
        // Here ids are counted up from 1, whereas Minecraft asks OpenGL for them.
        return NEXT_ID.getAndIncrement();
    }
}
