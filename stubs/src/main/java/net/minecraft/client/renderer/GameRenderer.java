// Stand-in for Minecraft (not its code): renders a frame by calling the level renderer, then the
// particles (both eras' forms), then ends the frame; draws nothing itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.ParticleFeatureRenderer;
import net.minecraft.client.renderer.state.QuadParticleRenderState;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final ParticleFeatureRenderer particleFeatureRenderer = new ParticleFeatureRenderer();

    public GameRenderer(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public LightTexture lightTexture() {
        return this.lightTexture;
    }

    /// The game's particle shader; this renderer loads none of the game's shaders.
    public static ShaderInstance getParticleShader() {
        return null;
    }

    public Camera getMainCamera() {
        return this.mainCamera;
    }

    public void render(final DeltaTracker deltaTracker) {
        if (this.minecraft.level == null || this.minecraft.player == null)
            return;
        RenderSystem.getDevice().createCommandEncoder().passes().clear();
        final var player = this.minecraft.player;
        this.mainCamera.setPosition(player.position().add(0, 1.62, 0));
        this.minecraft.levelRenderer.renderLevel(deltaTracker, this.mainCamera, new PoseStack());
        final float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        this.minecraft.particleEngine.render(this.mainCamera, partialTick);
        final QuadParticleRenderState particles = new QuadParticleRenderState();
        this.minecraft.particleEngine.extract(particles, this.mainCamera, partialTick);
        this.particleFeatureRenderer.render(particles);
        this.particleFeatureRenderer.endFrame();
    }
}
