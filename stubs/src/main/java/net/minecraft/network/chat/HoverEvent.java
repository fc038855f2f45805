// Stand-in for Minecraft (not its code): what hovering over a text shows.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action action;
    private final Component value;

    public HoverEvent(final Action action, final Component value) {
        this.action = action;
        this.value = value;
    }

    public enum Action {
        SHOW_TEXT
    }
}
