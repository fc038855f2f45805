/*
 * Each client tick, advances the shared Footprints for the player's level, then lets its emitter
 * handle the player; on disconnect both are cleared, and diagnostics report the current footprint
 * count.
 */
package org.belnedex.dsurround.processing;

import net.minecraft.world.entity.player.Player;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.effects.footprints.FootprintEmitter;
import org.belnedex.dsurround.effects.footprints.Footprints;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.lib.logging.IModLog;

/**
 * Ticks the {@link Footprints} for the player's level each client tick and clears them on
 * disconnect.
 */
public class FootprintHandler extends AbstractClientHandler {

    private final Footprints footprints;
    private final FootprintEmitter emitter;

    public FootprintHandler(final Footprints footprints, final Configuration config, final IModLog logger) {
        super("Footprints", config, logger);
        this.footprints = footprints;
        this.emitter = new FootprintEmitter(footprints);
    }

    @Override
    public void process(final Player player) {
        // The existing footprints are ticked before the emitter runs for the player, both on every
        // tick the handler is processed.
        this.footprints.tick(player.level());
        this.emitter.tick(player);
    }

    @Override
    public void onDisconnect() {
        this.footprints.clear();
        this.emitter.clear();
    }

    @Override
    protected void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        event.add(CollectDiagnosticsEvent.Section.Systems, "Footprints: %d".formatted(this.footprints.count()));
    }
}
