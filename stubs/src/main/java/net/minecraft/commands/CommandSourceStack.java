// Stand-in for Minecraft (not its code): who runs a command; replies go to the chat.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public void sendSuccess(final Supplier<Component> message, final boolean broadcast) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(final Component message) {
        sendSystemMessage(message);
    }

    public void sendSystemMessage(final Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }
}
