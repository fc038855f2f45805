// Stand-in for Minecraft (not its code): what the GUI draws with; it draws nothing, and keeps what
// it was asked to draw and where on the screen, after its transforms.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return this.width;
    }

    public int guiHeight() {
        return this.height;
    }

    public PoseStack pose() {
        return this.pose;
    }

    /// What was drawn: a text, or a texture and the pixel (u, v) of the part of it; at the
    /// screen point of the text's start or the part's middle.
    public List<Drawn> drawn() {
        return this.drawn;
    }

    public int drawString(final Font font, final String text, final int x, final int y, final int color) {
        keep(text, x, y);
        return x + font.width(text);
    }

    public int drawString(final Font font, final Component text, final int x, final int y, final int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public int drawString(final Font font, final FormattedCharSequence text, final int x, final int y, final int color) {
        return drawString(font, text.text(), x, y, color);
    }

    public void drawCenteredString(final Font font, final Component text, final int x, final int y, final int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void blit(final Identifier texture, final int x, final int y, final float u, final float v, final int width, final int height,
            final int textureWidth, final int textureHeight) {
        blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    public void blit(final Identifier texture, final int x, final int y, final int width, final int height, final float u, final float v,
            final int uWidth, final int vHeight, final int textureWidth, final int textureHeight) {
        keep(texture + " " + (int) u + "," + (int) v, x + width / 2F, y + height / 2F);
    }

    private void keep(final String what, final float x, final float y) {
        final Vector3f at = this.pose.last().pose().transformPosition(new Vector3f(x, y, 0));
        this.drawn.add(new Drawn(what, at.x, at.y));
    }

    public record Drawn(String what, float x, float y) {
    }
}
