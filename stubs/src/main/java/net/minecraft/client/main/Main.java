// Stand-in for the game's start and NeoForge's loading (not their code): the launcher.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import de.maxhenkel.voicechat.plugins.PluginManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/// Builds the real event bus, constructs each `@Mod` class found beside a
/// `META-INF/neoforge.mods.toml` as the loader does, fires the registration events, puts
/// a player into a small world, then ticks the game 20 times a second and hands each line
/// typed on standard input to the client command dispatcher, printing the chat; `quit` ends.
public final class Main {
    private static Minecraft minecraft;
    private static MinecraftServer server;
    /// The chunks the server sends round the player on joining, in each direction.
    private static final int VIEW_DISTANCE = 4;

    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        boot();
        final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null;)
                    typed.add(line.trim());
            } catch (final Exception ignored) {
            }
            typed.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("dsurround launcher: type a command, or quit");

        int shown = 0;
        while (true) {
            final String line = typed.poll(50, TimeUnit.MILLISECONDS);
            if ("quit".equals(line))
                break;
            if (line != null && !line.isEmpty())
                type(line);
            tick();
            final List<Component> chat = minecraft.gui.getChat().getMessages();
            for (; shown < chat.size(); shown++)
                System.out.println(chat.get(shown).getString());
        }
        System.out.println("dsurround launcher: bye");
    }

    /// Loads the mods once, then (again on each call, after leaving the last one) joins a
    /// fresh world: a client level with the player, and the integrated server's level with
    /// the same player as the server sees it.
    public static synchronized void boot() {
        if (minecraft == null) {
            minecraft = new Minecraft();
            server = new MinecraftServer();
            minecraft.setSingleplayerServer(server);
            final IEventBus modBus = BusBuilder.builder().build();
            try {
                for (final Class<?> mod : findAnnotated(Mod.class))
                    construct(mod, modBus);
                PluginManager.load();
            } catch (final Exception e) {
                throw new IllegalStateException("Unable to load the mods", e);
            }
            modBus.post(new RegisterPayloadHandlersEvent());
            modBus.post(new RegisterClientReloadListenersEvent(minecraft.reloadListeners));
            minecraft.reloadResourcePacks();
            ClientCommandHandler.init();
        } else
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());

        final ClientLevel level = new ClientLevel();
        final LocalPlayer player = new LocalPlayer(level);
        player.setPos(0.5, 64, 0.5);
        level.addEntity(player);
        minecraft.level = level;
        minecraft.particleEngine.setLevel(level);
        minecraft.player = player;
        minecraft.gui.getChat().getMessages().clear();

        server.getPlayerList().getPlayers().clear();
        final ServerPlayer serverPlayer = new ServerPlayer(server.overworld());
        serverPlayer.setPos(0.5, 64, 0.5);
        server.overworld().addEntity(serverPlayer);
        server.getPlayerList().getPlayers().add(serverPlayer);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++)
            for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++)
                level.onChunkLoaded(new ChunkPos(x, z));
    }

    /// One game tick: the integrated server's, then the client's with its frame.
    public static void tick() {
        server.tickServer();
        minecraft.runTick();
    }

    /// A line typed into the chat as a command.
    public static void type(final String line) {
        ClientCommandHandler.runCommand(line);
    }

    private static void construct(final Class<?> mod, final IEventBus modBus) throws Exception {
        final Constructor<?> constructor = mod.getConstructors()[0];
        final Object[] args = new Object[constructor.getParameterCount()];
        final Class<?>[] types = constructor.getParameterTypes();
        final ModContainer container = ModList.get().getModContainerById(mod.getAnnotation(Mod.class).value()).orElseThrow();
        for (int i = 0; i < args.length; i++)
            args[i] = types[i] == IEventBus.class ? modBus : types[i] == Dist.class ? Dist.CLIENT : types[i] == ModContainer.class ? container : null;
        constructor.newInstance(args);
    }

    /// The classes annotated with `annotation` in the folders and jars of the loaded mods.
    public static List<Class<?>> findAnnotated(final Class<? extends Annotation> annotation) throws Exception {
        final String descriptor = "L" + annotation.getName().replace('.', '/') + ";";
        final List<Class<?>> mods = new ArrayList<>();
        final ClassLoader loader = Main.class.getClassLoader();
        for (final Path root : ModList.get().getMods().stream().flatMap(m -> m.getFilePaths().stream()).distinct().toList()) {
            final List<String> classes = new ArrayList<>();
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(p -> root.relativize(p).toString().replace('\\', '/')).filter(n -> n.endsWith(".class")).forEach(classes::add);
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class")).forEach(classes::add);
                }
            }
            for (final String name : classes) {
                final ClassNode node = new ClassNode();
                try (InputStream in = loader.getResourceAsStream(name)) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                }
                if (node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(a -> a.desc.equals(descriptor)))
                    mods.add(Class.forName(node.name.replace('/', '.'), true, loader));
            }
        }
        return mods;
    }
}
