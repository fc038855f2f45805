/*
 * Gathers the mod's shaders into one list: four individual particle shaders first, then the
 * contents of five per-effect shader collections, flattened in that order.
 */
package org.belnedex.dsurround.effects;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.belnedex.dsurround.effects.clouds.CloudRenderer;
import org.belnedex.dsurround.effects.frost.FrostRenderer;
import org.belnedex.dsurround.effects.groundfog.GroundFogVolume;
import org.belnedex.dsurround.effects.lightning.LightningRenderer;
import org.belnedex.dsurround.effects.particles.PointLights;
import org.belnedex.dsurround.effects.particles.SoftParticles;
import org.belnedex.dsurround.effects.precipitation.PrecipitationShaders;

/** Aggregates the mod's shaders. */
public final class ModShaders {

    /**
     * Stream.concat keeps the order shown, and toList yields an unmodifiable list. Reading this
     * field initializes each referenced effect class.
     */
    public static final List<ModShader> SHADERS = Stream.concat(
        Stream.of(
            SoftParticles.FLAME_SHADER,
            SoftParticles.FLAME_DEPTH_SHADER,
            SoftParticles.FLAME_FABULOUS_SHADER,
            PointLights.SHADER),
        Stream.of(
            PrecipitationShaders.SHADERS,
            FrostRenderer.SHADERS,
            GroundFogVolume.SHADERS,
            LightningRenderer.SHADERS,
            CloudRenderer.SHADERS)
            .flatMap(Collection::stream))
        .toList();

    private ModShaders() {
    }
}
