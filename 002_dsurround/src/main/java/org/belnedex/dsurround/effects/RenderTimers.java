package org.belnedex.dsurround.effects;

import java.util.List;

import org.belnedex.dsurround.effects.clouds.CloudRenderer;
import org.belnedex.dsurround.effects.lightning.LightningRenderer;
import org.belnedex.dsurround.effects.precipitation.PrecipitationShaders;

/**
 * Aggregates effect-owned GPU timer resources.
 */
public final class RenderTimers {

    public static final List<RenderTimer> ALL = List.of(
        PrecipitationShaders.RENDER_TIMER,
        PrecipitationShaders.WAIT_TIMER,
        PrecipitationShaders.DAMP_SPOTS_TIMER,
        PrecipitationShaders.DROPS_TIMER,
        LightningRenderer.RENDER_TIMER,
        CloudRenderer.RENDER_TIMER,
        CloudRenderer.FIELD_TIMER);

    private RenderTimers() {
    }
}
