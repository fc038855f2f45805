// Stand-in for Minecraft (not its code): renders a frame: the fog and the sky, the level, then the
// particles (both eras' forms), then the HUD, then ends the frame; draws nothing itself.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.feature.ParticleFeatureRenderer;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.QuadParticleRenderState;

public class GameRenderer {
    /// The default render distance, 12 chunks.
    private static final float RENDER_DISTANCE = 12 * 16F;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    public final FogRenderer fogRenderer = new FogRenderer();
    public final SkyRenderer skyRenderer = new SkyRenderer();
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

    public float getDepthFar() {
        return RENDER_DISTANCE * 4F;
    }

    public void render(final DeltaTracker deltaTracker) {
        // Without a level or a player nothing is drawn here, not even the HUD; the game still
        // draws its screens then.
        if (this.minecraft.level == null || this.minecraft.player == null)
            return;
        RenderSystem.getDevice().createCommandEncoder().passes().clear();
        renderLevel(deltaTracker);
        this.minecraft.gui.render(new GuiGraphics(427, 240), deltaTracker);
        this.particleFeatureRenderer.endFrame();
    }

    public void renderLevel(final DeltaTracker deltaTracker) {
        final float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        // The eye sits a fixed 1.62 above the player's feet; the game's camera follows the
        // player's pose and interpolates with the partial tick.
        this.mainCamera.setPosition(this.minecraft.player.position().add(0, 1.62, 0));
        this.fogRenderer.setupFog(RENDER_DISTANCE, deltaTracker, this.minecraft.level);
        this.skyRenderer.extractRenderState(this.minecraft.level, partialTick);
        this.minecraft.levelRenderer.renderLevel(deltaTracker, this.mainCamera, new PoseStack());
        this.minecraft.particleEngine.render(this.mainCamera, partialTick);
        final QuadParticleRenderState particles = new QuadParticleRenderState();
        this.minecraft.particleEngine.extract(particles, this.mainCamera, partialTick);
        this.particleFeatureRenderer.render(particles);
    }
}
