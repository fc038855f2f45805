// Stand-in for Minecraft (not its code): text measured at a fixed 6 pixels a character; drawing draws nothing.
package net.minecraft.client.gui;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(final String text) {
        return 6 * text.length();
    }

    public int width(final Component text) {
        return width(text.getString());
    }

    public int drawInBatch(final Component text, final float x, final float y, final int color, final boolean shadow,
            final Matrix4f pose, final MultiBufferSource buffers, final DisplayMode mode, final int background, final int light) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
