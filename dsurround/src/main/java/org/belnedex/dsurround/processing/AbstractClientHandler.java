package org.belnedex.dsurround.processing;

import net.minecraft.world.entity.player.Player;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.belnedex.dsurround.eventing.IClientTickEnd;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.random.Randomizer;
import org.belnedex.dsurround.profiling.HandlerTicks;

/// A client handler: once made, it is ticked with the player at the end of each client
/// tick while a player is in a world, told when the client leaves the world, and asked for
/// its diagnostics line.
public abstract class AbstractClientHandler {

    /// The handlers' random numbers.
    protected static final IRandomizer RANDOM = Randomizer.create(System.nanoTime());

    protected final Configuration config;
    protected final IModLog logger;
    private final String name;

    protected AbstractClientHandler(final String name, final Configuration config, final IModLog logger) {
        this.name = name;
        this.config = config;
        this.logger = logger;
        // Registering here means every instance made is ticked, notified and asked for
        // diagnostics. Making a handler twice registers it twice. No tick runs while there is no
        // player, and each tick is timed under the handler's name.
        IClientTickEnd.EVENT.register(client -> GameUtils.getPlayer().ifPresent(player -> HandlerTicks.tick(this.name, () -> process(player))));
        IClientDisconnect.EVENT.register(client -> onDisconnect());
        ICollectDiagnostics.EVENT.register(this::gatherDiagnostics);
    }

    public String getName() {
        return this.name;
    }

    /**
     * The defaults do nothing, so subclasses override only what they need.
     */
    public void process(final Player player) {
    }

    public void onDisconnect() {
    }

    protected void gatherDiagnostics(final CollectDiagnosticsEvent event) {
    }
}
