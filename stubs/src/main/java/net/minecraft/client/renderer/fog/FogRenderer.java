// Stand-in for Minecraft (not its code): the fog: each frame it works out the fog's colour and, through the
// open air's fog environment and the render distance, how far the fog reaches; it keeps both and hands the
// fog end to the shaders.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.util.Mth;

public class FogRenderer {
    private final AtmosphericFogEnvironment atmosphericFog = new AtmosphericFogEnvironment();
    private FogData fogData = new FogData();
    private Vector4f fogColor = new Vector4f();

    public Vector4f setupFog(final float renderDistance, final DeltaTracker deltaTracker, final ClientLevel level) {
        final float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        this.fogColor = computeFogColor(level, partialTick);
        final FogData data = new FogData();
        // Always the open air's fog, unlike vanilla, which picks water, lava or powder snow fog by
        // the camera.
        this.atmosphericFog.setupFog(data, level, renderDistance, partialTick);
        data.renderDistanceStart = renderDistance - Mth.clamp(renderDistance / 10F, 4F, 64F);
        data.renderDistanceEnd = renderDistance;
        updateBuffer(data);
        return this.fogColor;
    }

    /// A clear day's pale blue, greyed by the rain.
    private Vector4f computeFogColor(final ClientLevel level, final float partialTick) {
        final float shade = 1F - level.getRainLevel(partialTick) * 0.4F;
        return new Vector4f(0.75F * shade, 0.85F * shade, shade, 1F);
    }

    private void updateBuffer(final FogData data) {
        this.fogData = data;
        RenderSystem.setShaderFogEnd(Math.min(data.environmentalEnd, data.renderDistanceEnd));
    }

    public FogData fogData() {
        return this.fogData;
    }

    public Vector4f fogColor() {
        return this.fogColor;
    }
}
