// Stand-in for Minecraft (not its code): renders the level by firing NeoForge's stage events; draws nothing itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    private final RenderTarget weatherTarget = new TextureTarget(854, 480, true, false);
    private final RenderTarget particlesTarget = new TextureTarget(854, 480, true, false);

    /// The weather layer's own target, which only Fabulous graphics have.
    public RenderTarget getWeatherTarget() {
        return Minecraft.useShaderTransparency() ? this.weatherTarget : null;
    }

    public void renderLevel(final DeltaTracker deltaTracker, final Camera camera, final PoseStack poseStack) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, this, poseStack, camera, deltaTracker));
    }

    /// The particles' own target, which only Fabulous graphics have.
    public RenderTarget getParticlesTarget() {
        return Minecraft.useShaderTransparency() ? this.particlesTarget : null;
    }
}
