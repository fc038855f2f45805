/*
 * Builds six render pipelines at class load, three shader kinds each with and without a depth
 * write, and wraps each in a ModShader holding a display name and a fallback message for the
 * library logger. Dust extends the drop builder with a soft-depth define, and damp spots swap the
 * translucent blend for a darkening one. Callers pick one member of a pair with fabulous, and
 * isAvailable reports whether the drop pair can be used. The timers name the stages of
 * precipitation rendering.
 */
package org.belnedex.dsurround.effects.precipitation;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import org.belnedex.dsurround.Constants;
import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.effects.particles.SoftParticles;
import org.belnedex.dsurround.lib.Library;

/**
 * The render pipelines and shaders for the precipitation drops, the soft dust and the damp spots,
 * each in a plain and a depth-writing form.
 */
public final class PrecipitationShaders {
    /** The distance over which dust softens against the world's depth. */
    static final float DUST_SOFT_DISTANCE = 1.5F;

    /**
     * Source factor zero discards the fragment's colour, so each pixel keeps one minus the
     * fragment's alpha: alpha 0.3 leaves 70% of its brightness. It must sit above the damp spot
     * pipelines, since static fields initialise in textual order and they read it.
     */
    private static final BlendFunction DARKEN = new BlendFunction(SourceFactor.ZERO, DestFactor.ONE_MINUS_SRC_ALPHA);

    /**
     * The depth variant below differs from this only in its location and in writing depth.
     */
    private static final RenderPipeline DROPS_PIPELINE = drops("pipeline/precipitation").withDepthWrite(false).build();

    private static final RenderPipeline DROPS_DEPTH_PIPELINE =
            drops("pipeline/precipitation_depth_write").withDepthWrite(true).build();

    /**
     * Dust is built on the drop builder, so it shares the precipitation shaders, the particle
     * format and the translucent blend.
     */
    private static final RenderPipeline DUST_PIPELINE = dust("pipeline/precipitation_dust").withDepthWrite(false).build();

    private static final RenderPipeline DUST_DEPTH_PIPELINE =
            dust("pipeline/precipitation_dust_depth_write").withDepthWrite(true).build();

    /** A darkening blend with no depth write. */
    private static final RenderPipeline DAMP_SPOTS_PIPELINE =
            dampSpots("pipeline/damp_spot").withBlend(DARKEN).withDepthWrite(false).build();

    /**
     * This later withBlend replaces the translucent blend set in dampSpots.
     */
    private static final RenderPipeline DAMP_SPOTS_DEPTH_PIPELINE =
            dampSpots("pipeline/damp_spot_depth_write").withBlend(DARKEN).withDepthWrite(true).build();

    /**
     * Each wrapper reads a pipeline declared above it, so the pipelines are already built when
     * these run.
     */
    public static final ModShader DROPS =
            new ModShader(DROPS_PIPELINE, "particle rain and snow", "vanilla's rain and snow will be drawn instead", Library.LOGGER);

    public static final ModShader DROPS_DEPTH = new ModShader(
            DROPS_DEPTH_PIPELINE, "particle rain and snow (Fabulous)", "vanilla's rain and snow will be drawn instead", Library.LOGGER);

    public static final ModShader DUST = new ModShader(DUST_PIPELINE, "soft dust", "dust will be drawn without it", Library.LOGGER);

    public static final ModShader DUST_DEPTH =
            new ModShader(DUST_DEPTH_PIPELINE, "soft dust (Fabulous)", "dust will be drawn without it", Library.LOGGER);

    public static final ModShader DAMP_SPOTS =
            new ModShader(DAMP_SPOTS_PIPELINE, "damp spots", "rain will not leave damp spots", Library.LOGGER);

    public static final ModShader DAMP_SPOTS_DEPTH = new ModShader(
            DAMP_SPOTS_DEPTH_PIPELINE, "damp spots (Fabulous)", "rain will not leave damp spots", Library.LOGGER);

    /**
     * An unmodifiable list of all six shaders, in pair order.
     */
    public static final List<ModShader> SHADERS =
            List.of(DROPS, DROPS_DEPTH, DUST, DUST_DEPTH, DAMP_SPOTS, DAMP_SPOTS_DEPTH);

    public static final RenderTimer RENDER_TIMER = new RenderTimer("Precipitation");

    public static final RenderTimer WAIT_TIMER = new RenderTimer("- Waiting for Quads");

    public static final RenderTimer DAMP_SPOTS_TIMER = new RenderTimer("- Damp Spots");

    public static final RenderTimer DROPS_TIMER = new RenderTimer("- Drops");

    public static final RenderTimer STREAKS_TIMER = new RenderTimer("- Window Streaks");

    private PrecipitationShaders() {}

    /**
     * Only the drop pair is checked; the dust and damp spot shaders are not required here.
     */
    public static boolean isAvailable() {
        return DROPS.isUsable() && DROPS_DEPTH.isUsable();
    }

    /** Picks the depth-writing shader when fabulous is set, otherwise the plain one. */
    public static ModShader fabulous(final boolean isFabulous, final ModShader plain, final ModShader depth) {
        // For example, fabulous(true, DUST, DUST_DEPTH) returns DUST_DEPTH.
        return isFabulous ? depth : plain;
    }

    /**
     * Returns an unbuilt builder so each caller can add its own define, blend or depth write
     * before build.
     */
    private static RenderPipeline.Builder drops(final String path) {
        // Culling is off, so quads show from either side whatever their winding.
        return RenderPipeline.builder()
                .withLocation(Constants.asId(path))
                .withVertexShader(Constants.asId("core/precipitation"))
                .withFragmentShader(Constants.asId("core/precipitation"))
                .withUniform("Globals", UniformType.UNIFORM_BUFFER)
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withUniform("Fog", UniformType.UNIFORM_BUFFER)
                .withSampler("Sampler0")
                .withSampler("Sampler2")
                .withVertexFormat(DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS)
                .withBlend(BlendFunction.TRANSLUCENT)
                .withCull(false);
    }

    /**
     * The 1.5 soft distance reaches the shader as a define; SoftParticles then adds its soft-depth
     * settings to the drop builder.
     */
    private static RenderPipeline.Builder dust(final String path) {
        return SoftParticles.withSoftDepth(drops(path).withShaderDefine("SOFT_DISTANCE", DUST_SOFT_DISTANCE));
    }

    /**
     * Unlike drops, the format carries only position, texture and colour, with one sampler; the
     * renderer's damp spot build writes no light to match.
     */
    private static RenderPipeline.Builder dampSpots(final String path) {
        return RenderPipeline.builder()
                .withLocation(Constants.asId(path))
                .withVertexShader(Constants.asId("core/damp_spot"))
                .withFragmentShader(Constants.asId("core/damp_spot"))
                .withUniform("Globals", UniformType.UNIFORM_BUFFER)
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withUniform("Fog", UniformType.UNIFORM_BUFFER)
                .withSampler("Sampler0")
                .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
                .withBlend(BlendFunction.TRANSLUCENT)
                .withCull(false);
    }
}
