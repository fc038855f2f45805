// Stand-in for Minecraft (not its code): a screen and the widgets it holds; it draws nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Added widgets are kept only as children until the next init clears them.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(final Component title) {
        this.title = title;
    }

    /// Opened at a size: the widgets are built anew.
    public final void init(final Minecraft minecraft, final int width, final int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.children.clear();
        init();
    }

    protected void init() {
    }

    /**
     * Does nothing, where the game's rebuilds the widgets by clearing them and running init again.
     */
    protected void repositionElements() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(final T widget) {
        this.children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    public Component getNarrationMessage() {
        return this.title;
    }
}
