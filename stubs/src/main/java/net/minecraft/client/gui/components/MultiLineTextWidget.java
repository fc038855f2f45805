// Stand-in for Minecraft (not its code): a text wrapped at a width, as many lines high as it takes.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;

    public MultiLineTextWidget(final Component message, final Font font) {
        super(0, 0, 0, 0, message);
        this.font = font;
        measure();
    }

    public MultiLineTextWidget setCentered(final boolean centered) {
        return this;
    }

    public MultiLineTextWidget setMaxWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
        measure();
        return this;
    }

    private void measure() {
        int widest = 0;
        for (final String line : getMessage().getString().split("\n", -1))
            widest = Math.max(widest, Math.min(this.maxWidth, this.font.width(line)));
        setWidth(widest);
        setHeight(lines(this.font, getMessage(), this.maxWidth) * this.font.lineHeight);
    }

    /// How many lines the text takes wrapped at the width.
    static int lines(final Font font, final Component text, final int width) {
        int lines = 0;
        for (final String line : text.getString().split("\n", -1))
            lines += Math.max(1, (font.width(line) + width - 1) / Math.max(1, width));
        return lines;
    }
}
