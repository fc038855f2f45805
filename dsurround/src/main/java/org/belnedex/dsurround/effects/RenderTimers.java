/*
 * Collects the GPU timer resources owned by the precipitation, ground fog, frost, lightning,
 * cloud, point light and streak effects into one fixed list, so code that handles every timer can
 * loop over them in a single place.
 */
package org.belnedex.dsurround.effects;

import java.util.List;

import org.belnedex.dsurround.effects.clouds.CloudRenderer;
import org.belnedex.dsurround.effects.frost.FrostRenderer;
import org.belnedex.dsurround.effects.groundfog.GroundFogVolume;
import org.belnedex.dsurround.effects.lightning.LightningRenderer;
import org.belnedex.dsurround.effects.particles.PointLights;
import org.belnedex.dsurround.effects.particles.Streaks;
import org.belnedex.dsurround.effects.precipitation.PrecipitationShaders;

/**
 * Aggregates effect-owned GPU timer resources.
 */
public final class RenderTimers {

    /**
     * List.of keeps this order, yields an unmodifiable list, and throws if any element is null
     * when the class initializes. Reading these fields also initializes each effect class.
     */
    public static final List<RenderTimer> ALL = List.of(
        PrecipitationShaders.RENDER_TIMER,
        PrecipitationShaders.WAIT_TIMER,
        PrecipitationShaders.DAMP_SPOTS_TIMER,
        PrecipitationShaders.DROPS_TIMER,
        GroundFogVolume.RENDER_TIMER,
        GroundFogVolume.MARCH_TIMER,
        GroundFogVolume.SMOOTH_TIMER,
        GroundFogVolume.COMPOSITE_TIMER,
        FrostRenderer.RENDER_TIMER,
        LightningRenderer.RENDER_TIMER,
        CloudRenderer.RENDER_TIMER,
        CloudRenderer.FIELD_TIMER,
        PointLights.RENDER_TIMER,
        Streaks.RENDER_TIMER);

    private RenderTimers() {
    }
}
