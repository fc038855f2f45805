// Stand-in for Minecraft (not its code): what clicking a text does.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(final Action action, final String value) {
        this.action = action;
        this.value = value;
    }

    public enum Action {
        SUGGEST_COMMAND, OPEN_FILE, COPY_TO_CLIPBOARD
    }
}
