// Stand-in for Minecraft (not its code): a row or a column of elements with a gap between them.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private final boolean vertical;
    private final LayoutSettings settings = new LayoutSettings();
    private final List<LayoutElement> children = new ArrayList<>();
    private int spacing;
    private int x;
    private int y;

    private LinearLayout(final boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(final int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LayoutSettings defaultCellSetting() {
        return this.settings;
    }

    public <T extends LayoutElement> T addChild(final T child) {
        this.children.add(child);
        return child;
    }

    /// Places the children one after another from the layout's corner, each centred across
    /// the layout when the cells are set so.
    public void arrangeElements() {
        int along = this.vertical ? this.y : this.x;
        for (final LayoutElement child : this.children) {
            final int across = this.settings.centered && this.vertical ? (getWidth() - child.getWidth()) / 2 : 0;
            child.setX(this.vertical ? this.x + across : along);
            child.setY(this.vertical ? along : this.y);
            along += (this.vertical ? child.getHeight() : child.getWidth()) + this.spacing;
        }
    }

    @Override
    public void setX(final int x) {
        // Moving the layout re-lays every child from scratch here; Minecraft's layouts shift
        // already placed children by the distance moved.
        this.x = x;
        arrangeElements();
    }

    @Override
    public void setY(final int y) {
        this.y = y;
        arrangeElements();
    }

    @Override
    public int getWidth() {
        // Sizes are summed from the children on each call here; Minecraft's layout keeps the size
        // worked out by its last arrangeElements.
        return this.vertical ? widest(true) : sum(false);
    }

    @Override
    public int getHeight() {
        return this.vertical ? sum(true) : widest(false);
    }

    private int sum(final boolean heights) {
        int total = Math.max(0, this.children.size() - 1) * this.spacing;
        for (final LayoutElement child : this.children)
            total += heights ? child.getHeight() : child.getWidth();
        return total;
    }

    private int widest(final boolean widths) {
        int most = 0;
        for (final LayoutElement child : this.children)
            most = Math.max(most, widths ? child.getWidth() : child.getHeight());
        return most;
    }

    @Override
    public void visitWidgets(final Consumer<AbstractWidget> visitor) {
        this.children.forEach(child -> child.visitWidgets(visitor));
    }
}
