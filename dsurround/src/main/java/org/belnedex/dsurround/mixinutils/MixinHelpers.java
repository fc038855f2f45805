package org.belnedex.dsurround.mixinutils;

import org.belnedex.dsurround.effects.RenderFailSafe;
import org.belnedex.dsurround.lib.Library;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.GroundFogHandler;
import org.belnedex.dsurround.processing.LightningHandler;

/// What the mixin handlers tell each other: one mixin class can't be reached from another.
public final class MixinHelpers {

    /// Whether vanilla's rain is being ticked: its splashes, its sound and the rain level it reads.
    public static boolean inRainTick;

    /// Whether the level's weather pass is being drawn.
    public static boolean inLevelWeatherPass;

    /// The ground fog and the lightning draw in the weather pass, each switched off alone when it fails.
    public static final RenderFailSafe GROUND_FOG_GUARD = new RenderFailSafe("the ground fog", Library.LOGGER);
    /**
     * Each feature has its own guard, so a failure in one switches off only that feature and
     * leaves the other drawing.
     */
    public static final RenderFailSafe LIGHTNING_GUARD = new RenderFailSafe("the lightning", Library.LOGGER);

    /**
     * Holds only static state and is never instantiated.
     */
    private MixinHelpers() {
    }

    /**
     * Resolved from the container on each call, not cached.
     */
    public static GroundFogHandler groundFog() {
        return ContainerManager.resolve(GroundFogHandler.class);
    }

    public static LightningHandler lightning() {
        return ContainerManager.resolve(LightningHandler.class);
    }
}
