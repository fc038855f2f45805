// Stand-in for Minecraft (not its code): the client, ticking its level and firing NeoForge's client events.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ClientPacketListener connection = new ClientPacketListener(this);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    private MinecraftServer singleplayerServer;

    public MinecraftServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public void setSingleplayerServer(final MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public ClientPacketListener getConnection() {
        return this.level == null ? null : this.connection;
    }

    public RenderBuffers renderBuffers() {
        return this.renderBuffers;
    }

    public DeltaTracker getDeltaTracker() {
        return this.deltaTracker;
    }

    /// One client tick, then one frame.
    public void runTick() {
        tick();
        this.gameRenderer.render(this.deltaTracker);
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (this.level != null)
            this.level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
