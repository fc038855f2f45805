/*
 * Sets up the client side of the mod when NeoForge constructs it. It loads the configuration,
 * registers the configuration and its option groups with the dependency container, and then
 * registers the libraries and services as singletons. Last, it subscribes handlers to the mod bus
 * and the game bus. Client tick end, logging out and resource reloads are passed on as the mod's
 * own IClientTickEnd, IClientDisconnect and IReloadEvent, so services listen to those rather than
 * to NeoForge. Config is shared statically and is set here; ClientCommands reads it when a command
 * runs.
 */
package org.belnedex.dsurround;

import dev.architectury.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.belnedex.dsurround.commands.ClientCommands;
import org.belnedex.dsurround.config.libraries.BiomeLibrary;
import org.belnedex.dsurround.config.libraries.DimensionInformation;
import org.belnedex.dsurround.config.libraries.IBiomeLibrary;
import org.belnedex.dsurround.config.libraries.IDimensionInformation;
import org.belnedex.dsurround.config.libraries.ISoundLibrary;
import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.config.libraries.SoundLibrary;
import org.belnedex.dsurround.config.libraries.TagLibrary;
import org.belnedex.dsurround.effects.footprints.Footprints;
import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.belnedex.dsurround.eventing.IClientTickEnd;
import org.belnedex.dsurround.eventing.IReloadEvent;
import org.belnedex.dsurround.gui.overlay.OverlayManager;
import org.belnedex.dsurround.lib.Library;
import org.belnedex.dsurround.lib.config.ConfigurationData;
import org.belnedex.dsurround.lib.config.compat.ClothAPIFactoryProvider;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.platform.FeatureConflict;
import org.belnedex.dsurround.lib.platform.IMinecraftDirectories;
import org.belnedex.dsurround.lib.platform.MinecraftDirectories;
import org.belnedex.dsurround.lib.platform.ModInformation;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;
import org.belnedex.dsurround.lib.seasons.VanillaSeasons;
import org.belnedex.dsurround.mixinutils.OptionalHook;
import org.belnedex.dsurround.network.MapCenterPayload;
import org.belnedex.dsurround.processing.CloudHandler;
import org.belnedex.dsurround.processing.CritWordHandler;
import org.belnedex.dsurround.processing.FogHandler;
import org.belnedex.dsurround.processing.FootprintHandler;
import org.belnedex.dsurround.processing.GroundFogHandler;
import org.belnedex.dsurround.processing.LightningHandler;
import org.belnedex.dsurround.processing.PrecipitationHandler;
import org.belnedex.dsurround.processing.WindowFrostHandler;
import org.belnedex.dsurround.profiling.BenchHook;
import org.belnedex.dsurround.runtime.audio.EnhancedSoundProcessor;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.runtime.weather.WeatherSimulation;
import org.belnedex.dsurround.runtime.weather.WindService;
import org.belnedex.dsurround.server.MapCenterSyncService;

/// The mod's entry, constructed by NeoForge on the client: creates the configuration and
/// the services, and joins them to the game's events.
@Mod(value = Constants.MOD_ID, dist = Dist.CLIENT)
public final class Client {

    /**
     * Static handle to the loaded settings. It stays null until the constructor below runs, so
     * code reading it must run after mod construction.
     */
    public static Configuration Config;

    public Client(final IEventBus modEventBus, final ModContainer container) {
        // The option groups registered next are the very objects held in Config's final fields, so
        // anyone who resolves a group sees the same live settings as Config.
        Config = ConfigurationData.getConfig(Configuration.class);
        ContainerManager.registerSingleton(Configuration.class, Config);
        ContainerManager.registerSingleton(Configuration.WeatherOptions.class, Config.weatherOptions);
        ContainerManager.registerSingleton(Configuration.EnhancedSounds.class, Config.enhancedSounds);
        ContainerManager.registerSingleton(Configuration.Diagnostics.class, Config.diagnostics);
        ContainerManager.registerSingleton(IModLog.class, Library.LOGGER);
        ContainerManager.registerSingleton(IMinecraftDirectories.class, new MinecraftDirectories());
        ContainerManager.registerSingleton(IBiomeLibrary.class, new BiomeLibrary());
        ContainerManager.registerSingleton(IDimensionInformation.class, new DimensionInformation());
        ContainerManager.registerSingleton(ISeasonalInformation.class, new VanillaSeasons());
        ContainerManager.registerSingleton(ITagLibrary.class, new TagLibrary());
        ContainerManager.registerSingleton(ISoundLibrary.class, new SoundLibrary());
        ContainerManager.registerSingleton(ModInformation.class);
        FeatureConflict.logBlocked(Library.LOGGER);
        OptionalHook.check(Library.LOGGER, Platform.isDevelopmentEnvironment());

        // The one-argument call returns the instance it registered, and that object is registered
        // again under IWeatherSimulation, so both types resolve to one simulation.
        ContainerManager.registerSingleton(IWeatherSimulation.class, ContainerManager.registerSingleton(WeatherSimulation.class));
        ContainerManager.registerSingleton(WindService.class);
        ContainerManager.registerSingleton(GroundFogHandler.class);
        ContainerManager.registerSingleton(WindowFrostHandler.class);
        ContainerManager.registerSingleton(EnhancedSoundProcessor.class);
        ContainerManager.registerSingleton(CloudHandler.class);
        ContainerManager.registerSingleton(LightningHandler.class);
        ContainerManager.registerSingleton(Footprints.class);
        ContainerManager.registerSingleton(FootprintHandler.class);
        // Resolved once and kept in a local, so the GUI listener added below draws through this
        // same instance.
        final OverlayManager overlays = ContainerManager.resolve(OverlayManager.class);
        ContainerManager.registerSingleton(PrecipitationHandler.class);
        ContainerManager.registerSingleton(FogHandler.class);

        // ClientTickEvent.Post fires after each client tick, so IClientTickEnd listeners see the
        // finished state of the tick.
        NeoForge.EVENT_BUS.addListener(Client::tickEnd);
        NeoForge.EVENT_BUS.addListener(Client::disconnect);
        // Client commands are subscribed only when no conflicting feature has blocked them;
        // otherwise none of the /ds commands exist.
        if (!FeatureConflict.CLIENT_COMMANDS.isBlocked())
            NeoForge.EVENT_BUS.addListener(ClientCommands::register);
        // A config screen is offered only when the Cloth-based provider yields a factory; it opens
        // over the parent screen with the current Minecraft instance.
        new ClothAPIFactoryProvider().getModConfigScreenFactory(Configuration.class).ifPresent(factory -> container.registerExtensionPoint(
                IConfigScreenFactory.class, (mod, parent) -> factory.create(Minecraft.getInstance(), parent)));

        // Payload and reload-listener registration are mod-bus events, while everything else here
        // goes on the game bus.
        modEventBus.addListener(MapCenterPayload::register);
        modEventBus.addListener(Client::registerReloadListeners);
        // Registering an object, rather than a method reference, subscribes its annotated handler
        // methods.
        NeoForge.EVENT_BUS.register(new MapCenterSyncService());
        NeoForge.EVENT_BUS.addListener(Client::afterEntities);
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, event -> overlays.render(event.getGuiGraphics(), event.getPartialTick()));
        BenchHook.start();
    }

    /**
     * Relays the end of each client tick to the mod's IClientTickEnd listeners, passing the game
     * instance.
     */
    private static void tickEnd(final ClientTickEvent.Post event) {
        IClientTickEnd.EVENT.raise().onTickEnd(Minecraft.getInstance());
    }

    /**
     * Runs as the player logs out of a world or server, so listeners can drop per-world state.
     */
    private static void disconnect(final ClientPlayerNetworkEvent.LoggingOut event) {
        IClientDisconnect.EVENT.raise().onDisconnect(Minecraft.getInstance());
    }

    /**
     * The lambda is cast to ResourceManagerReloadListener so that each resource reload raises
     * IReloadEvent with scope RESOURCES and the new resource manager.
     */
    private static void registerReloadListeners(final RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resources -> IReloadEvent.EVENT.raise().onReload(resources, IReloadEvent.Scope.RESOURCES));
    }

    /**
     * This event fires once per render stage, so every stage except AFTER_ENTITIES returns at
     * once.
     */
    private static void afterEntities(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES)
            return;
        // Crit words and footprints queue into the one shared buffer source.
        final var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        CritWordHandler.render(event.getPoseStack(), buffers, event.getCamera());
        final var camera = event.getCamera().getPosition();
        // The camera position is passed as separate doubles, so prints are drawn relative to the
        // camera.
        Footprints.render(event.getPoseStack(), buffers, camera.x, camera.y, camera.z);
        // Flushes what both renderers queued, so it draws at this stage instead of waiting for a
        // later flush.
        buffers.endBatch();
    }
}
