// Stand-in for Minecraft (not its code): renders the level by firing NeoForge's stage events; draws nothing itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    private final RenderTarget weatherTarget = new TextureTarget(854, 480, true, false);

    /// The weather layer's own target, which only Fabulous graphics have.
    public RenderTarget getWeatherTarget() {
        return Minecraft.useShaderTransparency() ? this.weatherTarget : null;
    }

    /// Packed light: sky light in bits 20-23, block light in bits 4-7.
    public static int getLightColor(final BlockAndTintGetter level, final BlockPos pos) {
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public void renderLevel(final DeltaTracker deltaTracker, final Camera camera, final PoseStack poseStack) {
        final ChunkSectionsToRender sections = new ChunkSectionsToRender();
        sections.renderGroup(ChunkSectionLayerGroup.OPAQUE);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, this, poseStack, camera, deltaTracker));
        sections.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT);
    }
}
