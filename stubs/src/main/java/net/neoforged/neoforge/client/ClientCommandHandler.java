// Stand-in for NeoForge (not its code): runs typed client commands through the dispatcher the mods registered on.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher;

    private ClientCommandHandler() {
    }

    public static void init() {
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /// Runs a typed line (with or without its leading slash); a line that does not parse or
    /// run answers with the dispatcher's error in the chat.
    public static boolean runCommand(final String line) {
        final CommandSourceStack source = new CommandSourceStack();
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
            return true;
        } catch (final CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            // Any error gives false here; NeoForge gives false only for unknown commands.
            return false;
        }
    }
}
