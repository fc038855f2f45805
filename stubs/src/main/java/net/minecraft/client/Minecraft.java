// Stand-in for Minecraft (not its code): the client, ticking its level and firing NeoForge's client events.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * One runTick call runs exactly one tick and one frame, and tick ignores the paused flag, where
 * the game runs as many ticks as time has passed and halts the level while paused.
 */
public class Minecraft {
    /**
     * Fixed false, where the game sets it from the platform it runs on.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public Entity crosshairPickEntity;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager() {
    };
    /// What reloads with the resources, in the order it was registered.
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private boolean paused;
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, false);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ClientPacketListener connection = new ClientPacketListener(this);
    private final Window window = new Window(854, 480);
    /// What other threads handed to the client thread, run at the next tick.
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int fps;
    private int frames;
    private long fpsSecond = System.nanoTime();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /// Whether the graphics are Fabulous, drawing the translucent layers into their own targets.
    public static boolean useShaderTransparency() {
        return instance.options.graphicsMode().get() == GraphicsStatus.FABULOUS;
    }

    public RenderTarget getMainRenderTarget() {
        return this.mainRenderTarget;
    }

    private MinecraftServer singleplayerServer;

    public MinecraftServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return this.singleplayerServer != null;
    }

    public void setSingleplayerServer(final MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /// Opens a screen at a GUI size of 427 by 240, or closes the open one.
    public void setScreen(final Screen screen) {
        this.screen = screen;
        if (screen != null)
            screen.init(this, 427, 240);
    }

    /**
     * Null while no level is set, where the game gives the player's connection.
     */
    public ClientPacketListener getConnection() {
        return this.level == null ? null : this.connection;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(final boolean paused) {
        this.paused = paused;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    /// Reloads the resources: each reload listener reloads from them.
    public void reloadResourcePacks() {
        for (final PreparableReloadListener listener : this.reloadListeners)
            if (listener instanceof ResourceManagerReloadListener reloading)
                reloading.onResourceManagerReload(this.resourceManager);
    }

    public RenderBuffers renderBuffers() {
        return this.renderBuffers;
    }

    public DeltaTracker getDeltaTracker() {
        return this.deltaTracker;
    }

    public Window getWindow() {
        return this.window;
    }

    /// Hands a task to the client thread; it runs at the next tick.
    public void execute(final Runnable task) {
        this.tasks.add(task);
    }

    /// The frames drawn in the last whole second.
    public int getFps() {
        return this.fps;
    }

    /// The tasks handed to the client thread, one client tick, then one frame.
    public void runTick() {
        for (Runnable task; (task = this.tasks.poll()) != null;)
            task.run();
        tick();
        this.gameRenderer.render(this.deltaTracker);
        this.frames++;
        if (System.nanoTime() - this.fpsSecond >= 1_000_000_000L) {
            this.fps = this.frames;
            this.frames = 0;
            this.fpsSecond = System.nanoTime();
        }
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (this.level != null) {
            this.level.tick();
            this.levelRenderer.tick(this.gameRenderer.getMainCamera());
        }
        this.particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
