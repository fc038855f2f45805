package org.belnedex.dsurround.effects;

import java.util.List;

import org.belnedex.dsurround.effects.precipitation.PrecipitationShaders;

/**
 * Aggregates effect-owned GPU timer resources.
 */
public final class RenderTimers {

    public static final List<RenderTimer> ALL = List.of(
        PrecipitationShaders.RENDER_TIMER,
        PrecipitationShaders.WAIT_TIMER,
        PrecipitationShaders.DAMP_SPOTS_TIMER,
        PrecipitationShaders.DROPS_TIMER);

    private RenderTimers() {
    }
}
