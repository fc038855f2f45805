package org.belnedex.dsurround.commands;

import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.commands.handlers.ConfigCommandHandler;
import org.belnedex.dsurround.commands.handlers.ConflictsCommandHandler;
import org.belnedex.dsurround.profiling.ProfileScene;
import org.belnedex.dsurround.profiling.Profiler;

/// The mod's client commands; each answers through its handler in `commands.handlers`.
public final class ClientCommands {

    private ClientCommands() {
    }

    public static void register(final RegisterClientCommandsEvent event) {
        final var dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("dsconflicts").executes(c -> reply(c, ConflictsCommandHandler.execute())));
        dispatcher.register(Commands.literal("dsconfig")
                .then(Commands.literal("presets")
                        .executes(c -> reply(c, ConfigCommandHandler.presets(Client.Config))))
                .then(Commands.literal("preset")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> reply(c, ConfigCommandHandler.preset(Client.Config, StringArgumentType.getString(c, "id")))))));
        final var profile = Commands.literal("dsprofile");
        for (final var scene : ProfileScene.values())
            profile.then(Commands.literal(scene.commandName())
                    .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                            .executes(c -> reply(c, Profiler.start(scene, IntegerArgumentType.getInteger(c, "seconds"))))));
        dispatcher.register(profile);
    }

    private static int reply(final CommandContext<CommandSourceStack> context, final Component message) {
        return reply(context, List.of(message));
    }

    private static int reply(final CommandContext<CommandSourceStack> context, final List<Component> lines) {
        lines.forEach(line -> context.getSource().sendSuccess(() -> line, false));
        return Command.SINGLE_SUCCESS;
    }
}
