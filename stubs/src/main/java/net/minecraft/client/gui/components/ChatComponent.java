// Stand-in for Minecraft (not its code): the chat, which keeps the messages shown in it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(final Component message) {
        this.messages.add(message);
    }

    public List<Component> getMessages() {
        return this.messages;
    }
}
