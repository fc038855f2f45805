// Stand-in for Minecraft (not its code): renders the level by firing NeoForge's stage events; draws nothing itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    private final RenderTarget weatherTarget = new TextureTarget(854, 480, true, false);
    private final CloudRenderer cloudRenderer = new CloudRenderer();

    /// The weather layer's own target, which only Fabulous graphics have.
    public RenderTarget getWeatherTarget() {
        return Minecraft.useShaderTransparency() ? this.weatherTarget : null;
    }

    /// The sky and block light at a place, packed as the lightmap reads them.
    public static int getLightColor(final BlockAndTintGetter level, final BlockPos pos) {
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public void renderLevel(final DeltaTracker deltaTracker, final Camera camera, final PoseStack poseStack) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, this, poseStack, camera, deltaTracker));
        this.cloudRenderer.render(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), deltaTracker.getGameTimeDeltaPartialTick(false),
                camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
    }

    public CloudRenderer getCloudRenderer() {
        return this.cloudRenderer;
    }
}
