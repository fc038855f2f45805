package org.belnedex.dsurround.effects.precipitation;

import java.util.List;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import org.belnedex.dsurround.effects.ModShader;
import org.belnedex.dsurround.effects.RenderTimer;
import org.belnedex.dsurround.lib.Library;

/**
 * The shaders and render timers used to draw precipitation.
 */
public final class PrecipitationShaders {

    /**
     * Shader for the falling drops, drawn with the particle vertex format.
     */
    public static final ModShader DROPS = new ModShader(
            "precipitation",
            DefaultVertexFormat.PARTICLE,
            "particle rain and snow",
            "vanilla's rain and snow will be drawn instead",
            Library.LOGGER);

    /** Shader for the damp spots rain leaves on the ground. */
    public static final ModShader DAMP_SPOTS = new ModShader(
            "damp_spot",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            "damp spots",
            "rain will not leave damp spots",
            Library.LOGGER);

    /**
     * Both shaders in one immutable list, drops first.
     */
    public static final List<ModShader> SHADERS = List.of(DROPS, DAMP_SPOTS);

    /* The timers prefixed with "- " are parts of the precipitation render time. */
    public static final RenderTimer RENDER_TIMER = new RenderTimer("Precipitation");

    public static final RenderTimer WAIT_TIMER = new RenderTimer("- Waiting for Quads");
    public static final RenderTimer DAMP_SPOTS_TIMER = new RenderTimer("- Damp Spots");
    public static final RenderTimer DROPS_TIMER = new RenderTimer("- Drops");

    /**
     * Holds only constants, so it is never instantiated.
     */
    private PrecipitationShaders() {
    }
}
