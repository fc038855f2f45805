/*
 * Keeps a fixed list of overlays resolved from the container and drives them. The constructor
 * hooks tick onto the client tick-end event, and render passes each frame on with the partial
 * tick, skipping all drawing while the GUI is hidden. Both calls reach the overlays in list order.
 */
package org.belnedex.dsurround.gui.overlay;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.belnedex.dsurround.eventing.IClientTickEnd;
import org.belnedex.dsurround.gui.overlay.lightlevel.LightLevelOverlay;
import org.belnedex.dsurround.lib.di.Cacheable;
import org.belnedex.dsurround.lib.di.ContainerManager;

@Cacheable
public final class OverlayManager {

	private final List<AbstractOverlay> overlays = ImmutableList.of(
			ContainerManager.resolve(DiagnosticsOverlay.class),

			ContainerManager.resolve(CompassOverlay.class),
			ContainerManager.resolve(ClockOverlay.class),

			ContainerManager.resolve(LightLevelOverlay.class),
			ContainerManager.resolve(ProfileOverlay.class)
	);

	public OverlayManager() {
		IClientTickEnd.EVENT.register(this::tick);
	}

	public void render(final GuiGraphics context, final DeltaTracker deltaTracker) {
		// Only drawing stops while the GUI is hidden; tick still runs because the event drives it.
		if (Minecraft.getInstance().options.hideGui) {
			return;
		}

		final float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
		this.overlays.forEach(o -> o.render(context, partialTick));
	}

	public void tick(final Minecraft client) {
		this.overlays.forEach(o -> o.tick(client));
	}
}
