/*
 * Builds the mod's Brigadier command tree when NeoForge raises RegisterClientCommandsEvent:
 * /dsconflicts, /dsconfig, /dsprofile and /dsweather. Each executor gets a Component or a list of
 * them from a handler and passes it through reply, which sends every line as a success message and
 * returns SINGLE_SUCCESS. Numeric bounds are set on the argument types, so Brigadier rejects
 * out-of-range input before any handler runs. /dsconfig reads Client.Config each time it executes
 * rather than when the tree is built.
 */
package org.belnedex.dsurround.commands;

import java.util.List;
import java.util.Locale;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

import org.belnedex.dsurround.Client;
import org.belnedex.dsurround.commands.handlers.ConfigCommandHandler;
import org.belnedex.dsurround.commands.handlers.ConflictsCommandHandler;
import org.belnedex.dsurround.commands.handlers.WeatherCommandHandler;
import org.belnedex.dsurround.effects.lightning.Strike;
import org.belnedex.dsurround.profiling.ProfileScene;
import org.belnedex.dsurround.profiling.Profiler;

/// The mod's client commands; each answers through its handler in `commands.handlers`, `/dsprofile` through `profiling.Profiler`.
public final class ClientCommands {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ClientCommands() {
    }

    /**
     * Client subscribes this to the game bus only when client commands are not blocked; each call
     * adds the four root commands to the event's dispatcher.
     */
    public static void register(final RegisterClientCommandsEvent event) {
        final var dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("dsconflicts").executes(c -> reply(c, ConflictsCommandHandler.execute())));
        // StringArgumentType.word() reads one unquoted word, so a preset id stops at the first
        // space.
        dispatcher.register(Commands.literal("dsconfig")
                .then(Commands.literal("presets")
                        .executes(c -> reply(c, ConfigCommandHandler.presets(Client.Config))))
                .then(Commands.literal("preset")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> reply(c, ConfigCommandHandler.preset(Client.Config, StringArgumentType.getString(c, "id")))))));
        // Adds one subcommand per ProfileScene, each taking whole seconds of at least 1. Each loop
        // variable is a fresh final, so every executor starts its own scene; for example, a scene
        // name followed by 10 profiles that scene for ten seconds.
        final var profile = Commands.literal("dsprofile");
        for (final var scene : ProfileScene.values())
            profile.then(Commands.literal(scene.commandName())
                    .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                            .executes(c -> reply(c, Profiler.start(scene, IntegerArgumentType.getInteger(c, "seconds"))))));
        dispatcher.register(profile);
        // The /dsweather tree is built separately because of its size.
        dispatcher.register(weather());
    }

    /// `/dsweather`: the storm's strength, the wind, the ground fog, the clouds, lightning and
    /// the window frost, each with its status, its setting and its clear.
    private static LiteralArgumentBuilder<CommandSourceStack> weather() {
        // Adds one literal per Strike.Kind. Lowercasing with Locale.ROOT keeps the names the same
        // whatever the default locale is, so a constant like A_B always becomes a_b.
        final var lightning = Commands.literal("lightning");
        for (final Strike.Kind kind : Strike.Kind.values())
            lightning.then(Commands.literal(kind.name().toLowerCase(Locale.ROOT)).executes(c -> reply(c, WeatherCommandHandler.lightning(kind))));
        // A bare /dsweather and /dsweather status both run status. For clouds, giving only the
        // cover passes NaN as the thickness to mean none was given, while an explicit thickness
        // must be 1 to 96. The wind direction accepts 0 to 360 degrees inclusive. Under groundfog,
        // clouds and frost, the status and clear literals sit beside a numeric argument; neither
        // word parses as a number, so the two never clash.
        return Commands.literal("dsweather")
                .executes(c -> reply(c, WeatherCommandHandler.status()))
                .then(Commands.literal("status").executes(c -> reply(c, WeatherCommandHandler.status())))
                .then(Commands.literal("strength").then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                        .executes(c -> reply(c, WeatherCommandHandler.strength(IntegerArgumentType.getInteger(c, "percent"))))))
                .then(Commands.literal("clear").executes(c -> reply(c, WeatherCommandHandler.clear())))
                .then(Commands.literal("wind")
                        .executes(c -> reply(c, WeatherCommandHandler.windStatus()))
                        .then(Commands.literal("status").executes(c -> reply(c, WeatherCommandHandler.windStatus())))
                        .then(Commands.literal("speed").then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                .executes(c -> reply(c, WeatherCommandHandler.windSpeed(IntegerArgumentType.getInteger(c, "percent"))))))
                        .then(Commands.literal("direction").then(Commands.argument("degrees", FloatArgumentType.floatArg(0F, 360F))
                                .executes(c -> reply(c, WeatherCommandHandler.windDirection(FloatArgumentType.getFloat(c, "degrees"))))))
                        .then(Commands.literal("clear").executes(c -> reply(c, WeatherCommandHandler.windClear()))))
                .then(Commands.literal("groundfog")
                        .then(Commands.literal("status").executes(c -> reply(c, WeatherCommandHandler.groundFogStatus())))
                        .then(Commands.literal("clear").executes(c -> reply(c, WeatherCommandHandler.groundFogClear())))
                        .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                .executes(c -> reply(c, WeatherCommandHandler.groundFog(IntegerArgumentType.getInteger(c, "percent"))))))
                .then(Commands.literal("clouds")
                        .then(Commands.literal("status").executes(c -> reply(c, WeatherCommandHandler.cloudsStatus())))
                        .then(Commands.literal("clear").executes(c -> reply(c, WeatherCommandHandler.cloudsClear())))
                        .then(Commands.argument("cover", IntegerArgumentType.integer(0, 100))
                                .executes(c -> reply(c, WeatherCommandHandler.clouds(IntegerArgumentType.getInteger(c, "cover"), Float.NaN)))
                                .then(Commands.argument("thickness", FloatArgumentType.floatArg(1F, 96F))
                                        .executes(c -> reply(c, WeatherCommandHandler.clouds(IntegerArgumentType.getInteger(c, "cover"),
                                                FloatArgumentType.getFloat(c, "thickness")))))))
                .then(lightning)
                .then(Commands.literal("frost")
                        .then(Commands.literal("status").executes(c -> reply(c, WeatherCommandHandler.frostStatus())))
                        .then(Commands.literal("clear").executes(c -> reply(c, WeatherCommandHandler.frostClear())))
                        .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                .executes(c -> reply(c, WeatherCommandHandler.frost(IntegerArgumentType.getInteger(c, "percent"))))));
    }

    /**
     * Wraps a single message so that both forms share one sending path.
     */
    private static int reply(final CommandContext<CommandSourceStack> context, final Component message) {
        return reply(context, List.of(message));
    }

    /**
     * Sends each line as a separate success message, in list order. An empty list sends nothing,
     * but the command still counts as one success. The false flag stops the message from being
     * broadcast to operators.
     */
    private static int reply(final CommandContext<CommandSourceStack> context, final List<Component> lines) {
        lines.forEach(line -> context.getSource().sendSuccess(() -> line, false));
        return Command.SINGLE_SUCCESS;
    }
}
