// Stand-in for Minecraft (not its code): a text box of a set size that scrolls what does not fit.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class FittingMultiLineTextWidget extends AbstractWidget {
    private static final int PADDING = 4;

    private final Font font;

    public FittingMultiLineTextWidget(final int x, final int y, final int width, final int height, final Component message, final Font font) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /// Shrinks the box to its text when the text needs less than the box.
    public FittingMultiLineTextWidget minimizeHeight() {
        final int needed = MultiLineTextWidget.lines(this.font, getMessage(), getWidth() - 2 * PADDING) * this.font.lineHeight + 2 * PADDING;
        setHeight(Math.min(getHeight(), needed));
        return this;
    }
}
