package org.belnedex.dsurround;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.belnedex.dsurround.commands.handlers.ConfigCommandHandler;
import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.belnedex.dsurround.eventing.IClientTickEnd;
import org.belnedex.dsurround.lib.Library;
import org.belnedex.dsurround.lib.config.ConfigurationData;
import org.belnedex.dsurround.lib.config.compat.ClothAPIFactoryProvider;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.platform.IMinecraftDirectories;
import org.belnedex.dsurround.lib.platform.MinecraftDirectories;
import org.belnedex.dsurround.network.MapCenterPayload;
import org.belnedex.dsurround.processing.CritWordHandler;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.WeatherSimulation;
import org.belnedex.dsurround.server.MapCenterSyncService;

/// The mod's entry, constructed by NeoForge on the client: creates the configuration and
/// the services, and joins them to the game's events.
@Mod(value = Constants.MOD_ID, dist = Dist.CLIENT)
public final class Client {

    public static Configuration Config;

    public Client(final IEventBus modEventBus, final ModContainer container) {
        Config = ConfigurationData.getConfig(Configuration.class);
        ContainerManager.registerSingleton(Configuration.class, Config);
        ContainerManager.registerSingleton(Configuration.WeatherOptions.class, Config.weatherOptions);
        ContainerManager.registerSingleton(IModLog.class, Library.LOGGER);
        ContainerManager.registerSingleton(IMinecraftDirectories.class, new MinecraftDirectories());

        ContainerManager.registerSingleton(IWeatherSimulation.class, ContainerManager.registerSingleton(WeatherSimulation.class));

        NeoForge.EVENT_BUS.addListener(Client::tickEnd);
        NeoForge.EVENT_BUS.addListener(Client::disconnect);
        NeoForge.EVENT_BUS.addListener(Client::registerConfigCommands);
        new ClothAPIFactoryProvider().getModConfigScreenFactory(Configuration.class).ifPresent(factory -> container.registerExtensionPoint(
                IConfigScreenFactory.class, (mod, parent) -> factory.create(Minecraft.getInstance(), parent)));

        modEventBus.addListener(MapCenterPayload::register);
        NeoForge.EVENT_BUS.register(new MapCenterSyncService());
        NeoForge.EVENT_BUS.addListener(Client::afterEntities);
    }

    private static void tickEnd(final ClientTickEvent.Post event) {
        IClientTickEnd.EVENT.raise().onTickEnd(Minecraft.getInstance());
    }

    private static void disconnect(final ClientPlayerNetworkEvent.LoggingOut event) {
        IClientDisconnect.EVENT.raise().onDisconnect(Minecraft.getInstance());
    }

    private static void registerConfigCommands(final RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("dsconfig")
                .then(Commands.literal("presets")
                        .executes(context -> reply(context, ConfigCommandHandler.presets(Config))))
                .then(Commands.literal("preset")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(context -> reply(context, ConfigCommandHandler.preset(Config, StringArgumentType.getString(context, "id")))))));
    }

    private static int reply(final CommandContext<CommandSourceStack> context, final Component message) {
        context.getSource().sendSuccess(() -> message, false);
        return Command.SINGLE_SUCCESS;
    }

    private static void afterEntities(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES)
            return;
        final var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        CritWordHandler.render(event.getPoseStack(), buffers, event.getCamera());
        buffers.endBatch();
    }
}
