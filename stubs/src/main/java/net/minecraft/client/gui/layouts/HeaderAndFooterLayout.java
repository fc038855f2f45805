// Stand-in for Minecraft (not its code): a screen's title band, its contents in the middle and its footer band.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class HeaderAndFooterLayout {
    /**
     * Header and footer stay 33 high in this stub; Minecraft's layout lets their heights be
     * changed.
     */
    private static final int BAND = 33;

    private final Screen screen;
    private final List<LayoutElement> header = new ArrayList<>();
    private final List<LayoutElement> contents = new ArrayList<>();
    private final List<LayoutElement> footer = new ArrayList<>();

    public HeaderAndFooterLayout(final Screen screen) {
        this.screen = screen;
    }

    public MultiLineTextWidget addTitleHeader(final Component title, final Font font) {
        final MultiLineTextWidget widget = new MultiLineTextWidget(title, font);
        this.header.add(widget);
        return widget;
    }

    public <T extends LayoutElement> T addToContents(final T element) {
        this.contents.add(element);
        return element;
    }

    public <T extends LayoutElement> T addToFooter(final T element) {
        this.footer.add(element);
        return element;
    }

    public int getContentHeight() {
        return this.screen.height - 2 * BAND;
    }

    /// Centres each element in its band: the header at the top, the footer at the bottom,
    /// the contents between them.
    public void arrangeElements() {
        place(this.header, 0, BAND);
        place(this.contents, BAND, getContentHeight());
        place(this.footer, this.screen.height - BAND, BAND);
    }

    private void place(final List<LayoutElement> band, final int top, final int height) {
        for (final LayoutElement element : band) {
            element.setX((this.screen.width - element.getWidth()) / 2);
            element.setY(top + (height - element.getHeight()) / 2);
        }
    }

    public void visitWidgets(final Consumer<AbstractWidget> visitor) {
        for (final List<LayoutElement> band : List.of(this.header, this.contents, this.footer))
            band.forEach(element -> element.visitWidgets(visitor));
    }
}
