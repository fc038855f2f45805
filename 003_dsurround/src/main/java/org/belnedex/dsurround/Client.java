package org.belnedex.dsurround;

import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import dev.architectury.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.belnedex.dsurround.commands.handlers.ConflictsCommandHandler;
import org.belnedex.dsurround.config.libraries.BiomeLibrary;
import org.belnedex.dsurround.config.libraries.DimensionInformation;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.config.libraries.IDimensionInformation;
import org.belnedex.dsurround.config.libraries.ISoundLibrary;
import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.config.libraries.SoundLibrary;
import org.belnedex.dsurround.config.libraries.TagLibrary;
import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.belnedex.dsurround.eventing.IClientTickEnd;
import org.belnedex.dsurround.lib.Library;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.platform.FeatureConflict;
import org.belnedex.dsurround.lib.platform.ModInformation;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;
import org.belnedex.dsurround.lib.seasons.VanillaSeasons;
import org.belnedex.dsurround.mixinutils.OptionalHook;
import org.belnedex.dsurround.network.MapCenterPayload;
import org.belnedex.dsurround.processing.CritWordHandler;
import org.belnedex.dsurround.runtime.audio.EnhancedSoundProcessor;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.WeatherSimulation;
import org.belnedex.dsurround.runtime.weather.WindService;
import org.belnedex.dsurround.server.MapCenterSyncService;

/// The mod's entry, constructed by NeoForge on the client: creates the configuration and
/// the services, and joins them to the game's events.
@Mod(value = Constants.MOD_ID, dist = Dist.CLIENT)
public final class Client {

    public static Configuration Config;

    public Client(final IEventBus modEventBus) {
        Config = new Configuration();
        ContainerManager.registerSingleton(Configuration.class, Config);
        ContainerManager.registerSingleton(Configuration.WeatherOptions.class, Config.weatherOptions);
        ContainerManager.registerSingleton(Configuration.EnhancedSounds.class, Config.enhancedSounds);
        ContainerManager.registerSingleton(Configuration.Diagnostics.class, Config.diagnostics);
        ContainerManager.registerSingleton(IModLog.class, Library.LOGGER);
        ContainerManager.registerSingleton(IBiomeLibrary.class, new BiomeLibrary());
        ContainerManager.registerSingleton(IDimensionInformation.class, new DimensionInformation());
        ContainerManager.registerSingleton(ISeasonalInformation.class, new VanillaSeasons());
        ContainerManager.registerSingleton(ITagLibrary.class, new TagLibrary());
        ContainerManager.registerSingleton(ISoundLibrary.class, new SoundLibrary());
        ContainerManager.registerSingleton(ModInformation.class);
        FeatureConflict.logBlocked(Library.LOGGER);
        OptionalHook.check(Library.LOGGER, Platform.isDevelopmentEnvironment());

        ContainerManager.registerSingleton(IWeatherSimulation.class, ContainerManager.registerSingleton(WeatherSimulation.class));
        ContainerManager.registerSingleton(WindService.class);
        ContainerManager.registerSingleton(EnhancedSoundProcessor.class);

        NeoForge.EVENT_BUS.addListener(Client::tickEnd);
        NeoForge.EVENT_BUS.addListener(Client::disconnect);
        if (!FeatureConflict.CLIENT_COMMANDS.isBlocked())
            NeoForge.EVENT_BUS.addListener(Client::registerCommands);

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

    private static void registerCommands(final RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("dsconflicts").executes(c -> reply(c, ConflictsCommandHandler.execute())));
    }

    private static int reply(final CommandContext<CommandSourceStack> context, final List<Component> lines) {
        lines.forEach(line -> context.getSource().sendSuccess(() -> line, false));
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
