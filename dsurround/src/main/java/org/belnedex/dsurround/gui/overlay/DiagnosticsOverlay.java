package org.belnedex.dsurround.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.gui.overlay.plugins.RenderTimersPlugin;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.di.ContainerManager;

/**
 * While the debug screen is open, gathers the handlers' and plugins' diagnostic lines once a tick and
 * shows them by section, right-aligned from the middle of the screen down.
 */
public final class DiagnosticsOverlay extends AbstractOverlay {

    private static final int HEADER_COLOR = 0xFFFFFF55;
    private static final int TEXT_COLOR = 0xFFE0E0E0;
    /** Pixels from the right edge. */
    private static final int RIGHT = 2;

    /** The plugins adding to the diagnostics; each registers itself with the event when made. */
    private final List<IDiagnosticPlugin> plugins = List.of(ContainerManager.resolve(RenderTimersPlugin.class));
    private final List<Line> lines = new ArrayList<>();

    @Override
    public void tick(final Minecraft client) {
        // Cleared before the debug-screen check, so closing the screen empties the overlay on the
        // next tick.
        this.lines.clear();
        if (!client.gui.getDebugOverlay().showDebugScreen())
            return;

        final var event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        // Sections show in their enum order, and a section with no text gets no header either.
        for (final var section : CollectDiagnosticsEvent.Section.values()) {
            final var text = event.getSectionText(section);
            if (text.isEmpty())
                continue;
            this.lines.add(new Line(section.name(), HEADER_COLOR));
            text.forEach(line -> this.lines.add(new Line(line, TEXT_COLOR)));
        }
    }

    @Override
    public void render(final GuiGraphics context, final float partialTick) {
        final var font = GameUtils.getTextRenderer();
        // Lines start at the vertical middle and move down one font line each.
        var y = context.guiHeight() / 2;
        for (final var line : this.lines) {
            // Right-aligned: x is the GUI width minus 2 minus the text width. For example, 320
            // wide and 50 of text gives x 268.
            context.drawString(font, line.text(), context.guiWidth() - RIGHT - font.width(line.text()), y, line.color());
            y += font.lineHeight;
        }
    }

    private record Line(String text, int color) {
    }
}
