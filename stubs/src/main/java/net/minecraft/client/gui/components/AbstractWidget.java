// Stand-in for Minecraft (not its code): a rectangle of a screen with a text; it draws nothing.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * There is no visibility flag and the message is fixed at construction, where the game's widgets
 * can be hidden and relabelled.
 */
public abstract class AbstractWidget implements LayoutElement, GuiEventListener, NarratableEntry {
    public boolean active = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private final Component message;

    protected AbstractWidget(final int x, final int y, final int width, final int height, final Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return this.message;
    }

    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
    }

    /**
     * Ignores active, which the game also requires for the mouse to count as over the widget.
     */
    public boolean isMouseOver(final double mouseX, final double mouseY) {
        return mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    @Override
    public void setX(final int x) {
        this.x = x;
    }

    @Override
    public void setY(final int y) {
        this.y = y;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public void visitWidgets(final Consumer<AbstractWidget> visitor) {
        visitor.accept(this);
    }
}
