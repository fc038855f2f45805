// Stand-in for Minecraft (not its code): renders the level by extracting its entities' render states, firing
// NeoForge's stage events and drawing the weather; draws nothing itself. Its tick ticks vanilla's rain.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.WorldBorderRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    /**
     * Fixed at 854 by 480, where the game sizes this target to the window.
     */
    private final RenderTarget weatherTarget = new TextureTarget(854, 480, true, false);
    private final CloudRenderer cloudRenderer = new CloudRenderer();
    public final WeatherEffectRenderer weatherEffectRenderer = new WeatherEffectRenderer();
    private final WorldBorderRenderer worldBorderRenderer = new WorldBorderRenderer();
    private final EntityRenderer<Entity, EntityRenderState> entityRenderer = new EntityRenderer<>();
    private int ticks;
    private final RenderTarget particlesTarget = new TextureTarget(854, 480, true, false);

    /// The weather layer's own target, which only Fabulous graphics have.
    public RenderTarget getWeatherTarget() {
        return Minecraft.useShaderTransparency() ? this.weatherTarget : null;
    }

    /// The sky and block light at a place, packed as the lightmap reads them.
    public static int getLightColor(final BlockAndTintGetter level, final BlockPos pos) {
        // No block is treated as emissive and no light emission is added here; the game's version
        // gives full brightness to emissive blocks and raises block light to the block's own
        // emission.
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public void renderLevel(final DeltaTracker deltaTracker, final Camera camera, final PoseStack poseStack) {
        final ChunkSectionsToRender sections = new ChunkSectionsToRender();
        sections.renderGroup(ChunkSectionLayerGroup.OPAQUE);
        for (final Entity entity : Minecraft.getInstance().level.entitiesForRendering())
            this.entityRenderer.extractRenderState(entity, new EntityRenderState(), deltaTracker.getGameTimeDeltaPartialTick(false));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, this, poseStack, camera, deltaTracker));
        sections.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT);
        addWeatherPass(camera.getPosition(), deltaTracker.getGameTimeDeltaPartialTick(false));
        this.cloudRenderer.render(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), deltaTracker.getGameTimeDeltaPartialTick(false),
                camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
    }

    public CloudRenderer getCloudRenderer() {
        return this.cloudRenderer;
    }

    private void addWeatherPass(final Vec3 cameraPosition, final float partialTick) {
        final Minecraft minecraft = Minecraft.getInstance();
        this.weatherEffectRenderer.render(minecraft.level, this.ticks, partialTick, cameraPosition);
        this.worldBorderRenderer.render(new WorldBorderRenderState(), cameraPosition, minecraft.level.getMinY(), minecraft.level.getMaxBuildHeight());
    }

    public void tick(final Camera camera) {
        this.ticks++;
        final Minecraft minecraft = Minecraft.getInstance();
        this.weatherEffectRenderer.tickRainParticles(minecraft.level, camera, this.ticks, minecraft.options.particles().get());
    }

    /// The particles' own target, which only Fabulous graphics have.
    public RenderTarget getParticlesTarget() {
        return Minecraft.useShaderTransparency() ? this.particlesTarget : null;
    }
}
