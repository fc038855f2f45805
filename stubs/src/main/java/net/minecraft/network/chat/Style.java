// Stand-in for Minecraft (not its code): the colour and the hover and click events of a text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final Integer color;
    private final HoverEvent hoverEvent;
    private final ClickEvent clickEvent;

    private Style(final Integer color, final HoverEvent hoverEvent, final ClickEvent clickEvent) {
        this.color = color;
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }

    public Style withColor(final int rgb) {
        return new Style(rgb, this.hoverEvent, this.clickEvent);
    }

    public Style withColor(final ChatFormatting color) {
        return withColor(color.getColor());
    }

    /// The chat is not drawn here, so the underline is not kept.
    public Style withUnderlined(final boolean underlined) {
        return this;
    }

    public Style withHoverEvent(final HoverEvent event) {
        return new Style(this.color, event, this.clickEvent);
    }

    public Style withClickEvent(final ClickEvent event) {
        return new Style(this.color, this.hoverEvent, event);
    }
}
